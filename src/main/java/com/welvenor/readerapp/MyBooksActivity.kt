/*
 * Shows the user's comics. On creation and on every later resume it loads the purchased comics
 * through ComicManager into ComicManager.myComics, then swaps MyBooksFragment or
 * EmptyMyBooksFragment into mainFrameLayout. On start it fetches the free comics into freeComics,
 * authorized or not depending on LoginManager. The BillingFragment in the layout queries purchases
 * once billing is ready, and a purchase update triggers the same reload. onStart, onRestart and
 * onResume each set GoBackManager.sourceScreen to "My Books".
 */
package com.welvenor.readerapp

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.ProductDetails
import com.google.gson.GsonBuilder
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Fragments.BillingFragment
import com.welvenor.readerapp.Fragments.EmptyMyBooksFragment
import com.welvenor.readerapp.Fragments.MyBooksFragment
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.Utility.ActivityExtensions.addGoToStoreOnBack
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.Utility.FragmentSwapper
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueUiResponse
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Comic
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class MyBooksActivity : AppCompatActivity(),
    BillableActivity {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        InkyPenAPI.loadState(this)

        println("MyBooksActivity:: onCreate")

        supportActionBar?.hide()

        overridePendingTransition(R.anim.fade_in_activity, R.anim.replace_anim)

        setContentView(R.layout.activity_mybooks)
        // Must be set before the fetch starts, because drawMyComics hides this spinner when the
        // list is empty.
        loadingSpinner = findViewById<ProgressBar>(R.id.myBooksProgressBar)
        fetchAndDisplayComics()

        addGoToStoreOnBack()

        fragmentManager = supportFragmentManager
        billingFragment = fragmentManager.findFragmentById(R.id.billingFragment) as BillingFragment

    }

    override fun onStart() {
        super.onStart()

        GoBackManager.sourceScreen = "My Books"

        println("MyBooksActivity:: onStart")

        // Load the free comics, authorized only when the user is logged in.
        LoginManager.checkAuthorized(this, {
            getFreeBooksAuthorized(true)
        } , {
            getFreeBooksAuthorized(false)
        })

    }

    lateinit var loadingSpinner: ProgressBar

    var freeOnly = false

    private val client = OkHttpClient()

    lateinit var fragmentManager: FragmentManager
    lateinit var billingFragment: BillingFragment
    lateinit var freeComics: List<Comic>

    fun fetchAndDisplayComics() {
        // With freeOnly set, a 200 reply only redraws from ComicManager.myComics and any other
        // status shows an error alert. Otherwise the purchased comics are loaded, stored in
        // ComicManager.myComics and drawn.
        if (freeOnly)
        client.enqueueUiResponse(this, Comic.getFreeComicsRequest()) { _, response ->
            if (response.code == 200) {
                drawMyComics()
            } else {
                AlertGen.unkownError(this, response.code)
            }
        }
        else {
            fun onSuccess(comics: List<Comic>) {
                ComicManager.myComics = comics
                drawMyComics()
            }

            ComicManager.loadPurchasedComics(this, ::onSuccess)
        }
    }


    private fun drawMyComics() {
        if (isDestroyed) return   // the list came after the screen was left
        // freeOnly skips the empty screen, so in that mode MyBooksFragment is set even with no
        // comics. The spinner is hidden only on the empty path.
        if (ComicManager.myComics.isEmpty() && !freeOnly) {
            Log.d("MyBooksActivity", "No comics to add.")
            fragSwapper.set(EmptyMyBooksFragment())
            loadingSpinner.visibility = View.INVISIBLE
        } else {
            Log.d("MyBooksActivity", "We have ${ComicManager.myComics.size} comics to add.")

            val fragToRemove = MyBooksFragment()

            fragSwapper.set(fragToRemove)
        }
    }

    private fun getFreeBooksAuthorized(authorized:Boolean){
        Log.d("MyBooksActivity", "Getting Free Books.")
        val request = RequestGen.get("/comic?freeOnly=true&includeThumbnails=true", authorized)
        // OkHttp runs this callback off the main thread and it writes only the freeComics field.
        // On a failure, a non-200 code or an empty body the field keeps its earlier value, so it
        // stays uninitialized until one call succeeds.
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {

                // The body can be read only once, so it is kept in a local before the status
                // check.
                val jsonArrayString = response.body?.string()
                if (response.code == 200 && !jsonArrayString.isNullOrEmpty()) {
                    val freeComics = GsonBuilder().create().fromJson(jsonArrayString, Array<Comic>::class.java).toList()
                    if (freeComics.isNotEmpty()) {
                        Log.d("MyBooksActivity", "ID of first free comic: ${freeComics[0].id}")
                    }
                    this@MyBooksActivity.freeComics = freeComics
                }
            }

        })
    }

    /**
     * onCreate already fetches, so the first onResume skips the fetch and only later resumes
     * reload the list.
     */
    var firstStart = true

    override fun onResume() {
        super.onResume()

        InkyPenAPI.loadState(this)
        if (!firstStart) fetchAndDisplayComics()
        firstStart = false
        Log.d("MyBooksActivity", "onResume")
        GoBackManager.sourceScreen = "My Books"
    }

    override fun onPause() {
        super.onPause()
        // Cleared on pause so the next resume reloads the purchased list, not the free one.
        freeOnly = false
        Log.d("MyBooksActivity", "onPause")
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("MyBooksActivity", "onRestart")
        GoBackManager.sourceScreen = "My Books"
    }

    override fun onStop() {
        super.onStop()
        Log.d("MyBooksActivity", "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MyBooksActivity", "onDestroy")
    }

    override fun finish() {
        Log.d("MyBooksActivity", "finish")
        super.finish()
        // Called after super.finish so closing uses the same animations as the opening transition
        // set in onCreate.
        overridePendingTransition(R.anim.fade_in_activity, R.anim.replace_anim)
    }

    /**
     * Built when the activity is constructed, before onCreate runs, and swaps fragments into
     * mainFrameLayout from activity_mybooks.
     */
    private val fragSwapper = FragmentSwapper(this, R.id.mainFrameLayout)

    override fun onBillingReady() {
        billingFragment.queryPurchases(this)
    }

    override fun onPurchasesUpdated() {
        fetchAndDisplayComics()
    }

    override fun onPurchaseSucessful(curActivity: Activity) {

    }

    override fun onSKUdetailsUpdated(skuDetails: List<ProductDetails>) {

    }
}
