/*
 * Shows the comics of one series in a swipeable pager, opened on the comic the user picked, and
 * ties each page to billing and analytics. onCreate reads the comic list and the selected comic
 * from ComicManager, which must be set before launch, then fetches the series over HTTP; only
 * after a 200 response with a non-empty body is the pager adapter built and positioned, on the UI
 * thread. Billing arrives through BillingFragment callbacks: once billing is ready, the comics'
 * SKUs are queried, and the product details that come back are stored and pushed to pages already
 * on screen. A successful purchase relaunches this activity after a short pause, and each selected
 * page is logged to analytics.
 */
package com.welvenor.readerapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.ProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.GsonBuilder
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Fragments.BillingFragment
import com.welvenor.readerapp.Fragments.ComicViewPageFragment
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.Interfaces.GoBackActivity
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.Series
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ComicViewActivity : AppCompatActivity(), BillableActivity, GoBackActivity {
    companion object {
        /**
         * Intent extra key used by readComic; it has the same value as ComicViewHolder.COMIC_ID,
         * so ReaderActivity reads the id the same way from either launch path.
         */
        val COMIC_ID = "COMIC_ID"
    }

    lateinit var fragmentManager: FragmentManager
    lateinit var billingFragment: BillingFragment
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private var wasPaused = false
    /**
     * Pager positions index straight into this list, so the adapter and onPageSelected must both
     * use it.
     */
    lateinit var comicList: ArrayList<Comic>

    var descriptionExpanded: Boolean = false

    private val client = OkHttpClient()

    /**
     * Stays empty until onSKUdetailsUpdated delivers the first result.
     */
    var googleProductDetails: List<ProductDetails> = emptyList()

    /**
     * SKU ids that getProductInfo collects and hands to querySkuDetails; each call appends to it.
     */
    var idList: java.util.ArrayList<String> = java.util.ArrayList()

    private var originalSourceScreen: String = "Series"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ComicViewActivity", "on Create")
        setContentView(R.layout.comicview_pager)
        supportActionBar?.hide()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The !! throws if ComicManager.lastSeriesList was not set before this activity started.
        comicList = ComicManager.lastSeriesList!!

        //Billing callbacks
        this.fragmentManager = supportFragmentManager
        // The layout must hold a BillingFragment with this id, or the cast throws.
        this.billingFragment =
            fragmentManager.findFragmentById(R.id.billingFragment) as BillingFragment

        // The selected comic's seriesId picks the series to fetch; the pager has no adapter until
        // that fetch succeeds.
        var currentComic: Comic = ComicManager.selectedComic!!

        //Then grab the series data
        getSeriesEndPoint(currentComic!!.seriesId)


        findViewById<ViewPager2>(R.id.comicPager).registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // The position is an index into comicList, so swiping to page 2 logs comicList[2].
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val currentComic: Comic = comicList.get(position)
                trackComicInAnalytics(currentComic)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })

        // Writes the shared GoBackManager.sourceScreen, not a field of this activity.
        setGoBackTarget("Store")
    }

    private fun getSeriesEndPoint(id: Int) {
        // checkAuthorized decides which of the two lambdas runs, and that only changes the
        // loggedIn flag passed to RequestGen.get.
        LoginManager.checkAuthorized(this,{getSeriesEndPointAuthorized(id,true)},{getSeriesEndPointAuthorized(id,false)})
    }

    private fun getSeriesEndPointAuthorized(id: Int, loggedIn: Boolean){
        Log.e("SERIESENDPOINT", "We got here at least...")
        val request: Request = RequestGen.get("/series/" + id,loggedIn)
        val call = client.newCall(request)
        // The Firebase Performance wrapper enqueues the call asynchronously and traces it; OkHttp
        // runs these callbacks on a background thread, which is why every UI change goes through
        // runOnUiThread.
        FirebasePerfOkHttpClient.enqueue(call, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { AlertGen.unkownError(this@ComicViewActivity, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is kept as a string for both the log line
                // and parsing.
                val requestResult =  response.body?.string()
                if(requestResult != null){
                    Log.e("SERIESENDPOINT", requestResult)
                }

                // Any other status, such as 404, shows an error with the code and leaves the pager
                // empty; a 200 with an empty body does nothing.
                if (response.code != 200) {
                    runOnUiThread { AlertGen.unkownError(this@ComicViewActivity, response.code) }
                } else if(requestResult?.isNotEmpty()!!) {
                    val gson = GsonBuilder().create()
                    val series_result = gson.fromJson(requestResult, Series::class.java)
                    runOnUiThread(Runnable {
                        this@ComicViewActivity.findViewById<ViewPager2>(R.id.comicPager).apply {
                            // Open the pager on the page of the selected comic
                            this.adapter = ComicViewAdapter(comicList, series_result, supportFragmentManager, lifecycle)
                            val currentComic: ArrayList<Comic> = ComicManager.lastSeriesList!!
                            val selected: Comic = ComicManager.selectedComic!!
                            // Both lists come from ComicManager.lastSeriesList, so the selected
                            // comic's index there is its page index; the third comic opens page 2.
                            var selectedIndex = currentComic.indexOf(selected)
                            this@ComicViewActivity.findViewById<ViewPager2>(R.id.comicPager)
                                .setCurrentItem(selectedIndex)
                        }
                    })
                }
            }
        })
    }

    /**
     * Stores the details before the UI update, so pages created later can read them too.
     */
    override fun onSKUdetailsUpdated(skuDetails: List<ProductDetails>) {
        googleProductDetails = skuDetails
        // pages already shown take the prices too
        runOnUiThread { supportFragmentManager.fragments.filterIsInstance<ComicViewPageFragment>().filter { it.view != null }.forEach { it.getProductDetails() } }
    }

    override fun onPurchaseSucessful(curActivity: Activity) {
        // The coroutine waits in refreshPage without blocking the caller, then starts a new
        // ComicViewActivity that reloads from ComicManager.
        CoroutineScope(Dispatchers.IO).launch{
            refreshPage()
        }
    }

    suspend fun refreshPage() {
        Log.d("ComicViewActivity", "Refreshing Page!!!")
        // A 600 ms pause before the relaunch.
        delay(600L)
        val intent = Intent(this, ComicViewActivity::class.java)
        startActivity(intent)
    }


    fun setGoBackTarget(source: String) {
        GoBackManager.sourceScreen = source
    }

    override fun onBillingReady() {
        // Purchases are queried first, then product info for this series' SKUs.
        billingFragment.queryPurchases(this)
        getProductInfo()
    } // end Billing Ready
    fun getProductInfo() {
        Log.i("ComicViewActivity", "productComicListSize:" + comicList!!.size)
        // Comics whose SKU string is empty are skipped, so a series with no SKUs sends no query.
        for (i in 0 until comicList!!.size) {
            var androidSKU = comicList!!.get(i).androidSKU.toString()
            if (!androidSKU.isEmpty()) {
                idList.add(androidSKU)
                Log.i("ComicViewActivity", "adding " + androidSKU)
            }
        }
        // Billing is asked for details only when at least one SKU was found.
        if (!idList!!.isEmpty()) {
            billingFragment.querySkuDetails(idList)
        }
    }

    fun trackComicInAnalytics(comic: Comic) {
        var bundle: Bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, comic.id.toString())
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, comic.title.toString())
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "comic")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }
    override fun onPurchasesUpdated() {
    }

    /**
     * Uses the same two extra keys as ComicViewHolder's click handler.
     */
    fun readComic(id: String, seriesID: String) {
        val intent = Intent(this, ReaderActivity::class.java)
        intent.putExtra(COMIC_ID, id)
        intent.putExtra(ComicViewHolder.SERIES_ID, seriesID)
        startActivity(intent)
    }

    fun purchaseComic(skuDetails: ProductDetails) {
        // Only the product id is passed on; the rest of ProductDetails is not used here.
        billingFragment.makePurchase(
            activity = this,
            productID = skuDetails.productId
        )

    }


    override fun onPause() {
        super.onPause()
        wasPaused = true
    }

    override fun onResume() {
        super.onResume()
        wasPaused = false
    }

    override fun goBack() {
        // Closes this screen and returns to whatever activity lies beneath it on the back stack.
        finish()
    }

} // end ComicViewActivity
