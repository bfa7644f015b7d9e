/*
 * Shows one series, whose title and background image come from SeriesController.currentSeries. Its
 * comics are fetched from the backend, grouped by book type into category fragments, and priced
 * through the billing fragment. The fetched list is kept in ComicManager.lastSeriesList, which
 * getProductInfo reads to collect the Android SKUs. Product info is requested from showComics when
 * billing is already connected, and from onBillingReady otherwise. New prices and finished
 * purchases both end in rebuilding the adapters of the added, named categories.
 */
package com.welvenor.readerapp

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.ProductDetails
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.Fragments.BillingFragment
import com.welvenor.readerapp.Fragments.SeriesCategoryFragment
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.Interfaces.GoBackActivity
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Comic
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class SeriesViewActivity : AppCompatActivity(), BillableActivity, GoBackActivity {
    private val client = OkHttpClient()
    /**
     * Looked up by id in onCreate; being lateinit, it throws if read before that.
     */
    lateinit var billingFragment: BillingFragment
    /**
     * Stays empty until billing answers; onSKUdetailsUpdated replaces the whole list.
     */
    var googleProductDetails: List<ProductDetails> = emptyList()
    var idList: ArrayList<String> = ArrayList()
    /**
     * Copied to GoBackManager.sourceScreen on every pause.
     */
    var goBackTarget: String = "Series"
    private var categoryFragments: List<SeriesCategoryFragment> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_seriesview)
        billingFragment = supportFragmentManager.findFragmentById(R.id.billingFragment) as BillingFragment

        // currentSeries must be set before this screen starts, otherwise the !! throws. The last
        // thumbnail becomes the background, so an empty thumbnail list would throw here.
        val series = SeriesController.currentSeries!!
        findViewById<TextView>(R.id.seriesViewTitle).text = series.title
        loadBackgroundImage(series.thumbnails.last().url)
        getSeriesData(series.id)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen refreshes the cached purchased
        // comics.
        ComicManager.loadPurchasedComics(this, CacheMyComics)
    }

    override fun onPause() {
        super.onPause()
        GoBackManager.sourceScreen = goBackTarget
    }

    private fun loadBackgroundImage(url: String) {
        Picasso.get().load(url).into(findViewById<ImageView>(R.id.backgroundImage), BackgroundImageCallback(url, this))
    }

    fun setAnimation(view: View) = com.welvenor.readerapp.setAnimation(view)

    private fun getSeriesData(id: Int) {
        // The login check decides whether the comic list is fetched with or without the access
        // token.
        LoginManager.checkAuthorized(this,
            { getSeriesDataAuthorized(id, true) },
            { getSeriesDataAuthorized(id, false) })
    }

    private fun getSeriesDataAuthorized(id: Int, authorized: Boolean) {
        // For series 42 the path is /comic/forSeries/V3/42.
        val request = RequestGen.get("/comic/forSeries/V3/$id", authorized)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SeriesViewActivity", "Could not load series $id", e)
                // OkHttp calls back off the main thread, so the alert is posted to the UI thread.
                runOnUiThread { showLoadFailure() }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                // Any code other than 200 shows the failure alert, even another 2xx code.
                if (response.code != 200) {
                    runOnUiThread { showLoadFailure() }
                    return
                }
                val comics: List<Comic> = GsonBuilder().create().fromJson(body, ComicListType().type)
                // Kept for getProductInfo, which may run later from onBillingReady.
                ComicManager.lastSeriesList = ArrayList(comics)
                runOnUiThread { showComics(comics) }
            }
        })
    }

    private fun showLoadFailure() {
        AlertGen.confirmWithoutCancel(this, "Series not available", "This series could not be loaded. Please try again later.",
            onOk = CloseSeriesViewOnOk(this))
    }

    // One category per book type, in the order the backend lists them
    private fun showComics(comics: List<Comic>) {
        // groupBy keeps the order in which each type first appears, and a null type falls under
        // "". Types A, null, A, B give category A with two comics, then "" with one, then B with
        // one.
        categoryFragments = comics.groupBy { it.bookType ?: "" }.map { (bookType, comicsOfType) ->
            SeriesCategoryFragment().apply {
                name = bookType
                thisComicList = comicsOfType
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        categoryFragments.forEach { transaction.add(R.id.seriesCategoryLayout, it) }
        // commitNow adds the fragments synchronously, so they are attached before their adapters
        // are initialized on the next line.
        transaction.commitNow()
        // The "" category is added to the layout but never gets an adapter.
        categoryFragments.filter { it.name != "" }.forEach { it.initializeAdapter() }
        if (billingFragment.isConnected) getProductInfo()
    }

    private fun getProductInfo() {
        // Null and empty SKUs are dropped: null, "", "sku1" gives just "sku1".
        idList = ArrayList(ComicManager.lastSeriesList.orEmpty().mapNotNull { it.androidSKU }.filter { it.isNotEmpty() })
        // A series without any SKU makes no billing query.
        if (idList.isNotEmpty()) {
            billingFragment.querySkuDetails(idList)
        }
    }

    override fun onBillingReady() {
        // Purchases are queried before the product info.
        billingFragment.queryPurchases(this)
        getProductInfo()
    }

    override fun onSKUdetailsUpdated(skuDetails: List<ProductDetails>) {
        googleProductDetails = skuDetails
        // new holders: a holder bound before the prices came has its purchase button hidden
        categoryFragments.filter { it.isAdded && it.name != "" }.forEach { it.initializeAdapter() }
    }

    override fun onPurchasesUpdated() {}

    override fun onPurchaseSucessful(curActivity: Activity) {
        // After a purchase, the owned comics are reloaded and cached, then every added, named
        // category rebuilds its adapter to reflect them.
        ComicManager.loadPurchasedComics(this) { comics ->
            CacheMyComics(comics)
            categoryFragments.filter { it.isAdded && it.name != "" }.forEach { it.initializeAdapter() }
        }
    }

    override fun goBack() {
        finish()
    }
}
