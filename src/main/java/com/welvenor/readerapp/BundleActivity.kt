/*
 * Shows one comic bundle from the store: header image, title, description, a three-column grid of
 * its comics, and a purchase button whose label carries the price or state. The bundle is read
 * from StoreController when the activity is created. The comic list is then fetched over HTTP,
 * with or without authorization as LoginManager decides. Only after the grid's first layout
 * completes does the activity ask the billing fragment for product details. The details callback
 * then sets the button to the price, 'Owned' or 'Coming Soon!'.
 */
package com.welvenor.readerapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.Fragments.BillingFragment
import com.welvenor.readerapp.Fragments.PurchaseSuccessfulFragment
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.Interfaces.GoBackActivity
import com.welvenor.readerapp.Utility.ActivityExtensions.addGoToStoreOnBack
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.ComicBundle
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.ArrayList

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class BundleActivity : AppCompatActivity(), BillableActivity, GoBackActivity {

    /**
     * Empty until the HTTP response is parsed; onPurchaseSucessful reads its first element, so it
     * must hold at least one comic by then.
     */
    private var comics: List <Comic> = emptyList()
    lateinit var bundle: ComicBundle
    lateinit var billingFragment: BillingFragment
    lateinit var fragmentManager: FragmentManager;
    /**
     * Set by the grid's first completed layout, so hiding the progress bar, the animation and the
     * price lookup each run only once.
     */
    var hasLoaded: Boolean = false

    private val client = OkHttpClient()



    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_bundleview)

        // The non-null assertion throws if no bundle was selected in the store before this screen
        // opened.
        bundle = StoreController.selectedBundle!!
        addGoToStoreOnBack()

        if (bundle != null)
        {
            Log.i("BundleActivity", "Bundle SKU: " + bundle.androidSKU)
            // Uses the second thumbnail, so the bundle must carry at least two thumbnails or this
            // indexing throws.
            Picasso.get().load(bundle.thumbnails[1].url).into(findViewById<ImageView>(R.id.bundleViewHeaderImage))

            findViewById<TextView>(R.id.bundleViewTitle).setText(bundle.title)
            findViewById<TextView>(R.id.bundleViewDescription).setText(bundle.description)
            getBundleComicItems(bundle.id)

        }

        fragmentManager = supportFragmentManager
        // The billing fragment is declared in the layout, so it is looked up after setContentView;
        // the cast throws if the id resolves to another fragment type.
        billingFragment = fragmentManager.findFragmentById(R.id.billingFragment) as BillingFragment

        // This listener starts a purchase; onSKUdetailsUpdated replaces it when the bundle is
        // already owned.
        findViewById<Button>(R.id.bundlePurchaseButton).setOnClickListener{purchaseBundle()}


    }

    /**
     * Only the first product in the list is examined, and only when its id equals the bundle's
     * SKU; an empty list means no product was found for it.
     */
    override fun onSKUdetailsUpdated(skuDetails: List<ProductDetails>)
    {
        // Update the price if price is found
        if (skuDetails.isNotEmpty())
        {

            if (skuDetails[0].productId == bundle.androidSKU)
            {
                var offerDetails = skuDetails[0].oneTimePurchaseOfferDetails

                if (offerDetails != null)
                {
                    var price = offerDetails.formattedPrice
                    updatePrice(price)
                }

                // Ownership is checked against the billing fragment's current purchases; a match
                // overrides the price label with 'Owned' and turns the button into a shortcut to
                // MyBooksActivity.
                var found =  billingFragment.mypurchases.filter {it.skus.contains(bundle.androidSKU)}
                if (found.any())
                {
                    updatePrice("Owned")
                    findViewById<Button>(R.id.bundlePurchaseButton).setOnClickListener{
                        var intent = Intent(this, MyBooksActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }


            }

        }
        else
        {
            // Reached when the details list is empty, so the bundle is shown as not yet on sale.
            updatePrice("Coming Soon!")
            val purchaseButton = findViewById<Button>(R.id.bundlePurchaseButton)
            purchaseButton.setBackgroundColor(resources.getColor(R.color.DisabledButtonColor))
        }
    }

    override fun onPause()
    {
        super.onPause()
        // Both onPause and onStop record this screen as the source for GoBackManager, so 'Bundle'
        // is set whichever of them runs last.
        GoBackManager.sourceScreen = "Bundle"
    }

    override fun onStop()
    {
        super.onStop()
        GoBackManager.sourceScreen = "Bundle"
    }

    override fun onPurchasesUpdated() {  }

    /**
     * Called from the grid's first layout when billing is connected. A non-empty SKU is queried as
     * is, an empty one is queried as 'invalid', and a null SKU queries nothing.
     */
    fun getProductInfo()
    {
        val productId = bundle.androidSKU
        if (productId != null)
        {
            Log.i("ComicViewActivity", "productId Length:" + productId.length)
            if (productId.isNotEmpty())
            {

                billingFragment.querySkuDetails(bundle.androidSKU.toString())
                Log.i("ComicViewActivity", "Getting SKU for " + productId)
            }
            else if (productId.isEmpty())
            {
                billingFragment.querySkuDetails("invalid")
            }
        }

    }

    fun purchaseBundle()
    {
        billingFragment.makePurchase(this, bundle.androidSKU)
    }

    fun updatePrice(price:String)
    {
        val purchaseButton = findViewById<Button>(R.id.bundlePurchaseButton)
        purchaseButton.text = price
    }

    /**
     * The success dialog gets the bundle title and the first comic's id as arguments, so the comic
     * list has to be loaded and non-empty before a purchase completes.
     */
    override fun onPurchaseSucessful(curActivity: Activity) {
        val purchaseSuccessDialog = PurchaseSuccessfulFragment()
        var args = Bundle()
        args.putString("title", bundle?.title)
        args.putString("comicID", comics.get(0).id.toString())
        purchaseSuccessDialog.setArguments(args)
        purchaseSuccessDialog.show(supportFragmentManager, "purchaseSuccessfulDialog")
    }

    override fun onBillingReady()
    {
        billingFragment.queryPurchases(this)
    }

    /**
     * LoginManager decides which lambda runs; the first requests the bundle's comics with
     * authorization, the second without.
     */
    private fun getBundleComicItems(id : Int)
    {
        LoginManager.checkAuthorized(this,
            { getBundleItemsData(id, true) },
            { getBundleItemsData(id, false) })
    }

    private fun getBundleItemsData(id : Int, authorized: Boolean) {
        val request = RequestGen.get("/comic/forBundle/$id", authorized)

        // OkHttp delivers both callbacks off the main thread, which is why every view or alert
        // change below goes through runOnUiThread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request),
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("BundleActivity", "Failed to load comics for Bundle")
                    runOnUiThread { AlertGen.unkownError(this@BundleActivity, e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.body?.string()
                    Log.i("BundleActivity", "/comic/forBundle/ (Body:) " + body)
                    // Any status other than 200, or a missing or blank body, shows an error alert
                    // and leaves comics empty.
                    if (response.code != 200 || body.isNullOrBlank()) {
                        runOnUiThread { AlertGen.unkownError(this@BundleActivity, response.code) }
                        return
                    }
                    val gson = GsonBuilder().create()
                    comics = gson.fromJson(body, object: TypeToken<List<Comic>>() {}.type)
                    // The parsed list is also shared through ComicManager as its last series list.
                    ComicManager.lastSeriesList = comics as ArrayList<Comic>
                    Log.i("BundleActivity", "Found ${comics.size} comics for this bundle.")

                    runOnUiThread {
                        // Three columns per row; the override hooks the first completed layout,
                        // after the adapter's items are placed, to finish loading.
                        var layoutMan = object : GridLayoutManager(this@BundleActivity, 3)
                        {
                            override fun onLayoutCompleted(state: RecyclerView.State?)
                            {
                                if (!hasLoaded)
                                {
                                    super.onLayoutCompleted(state)
                                    hasLoaded = true
                                    findViewById<ProgressBar>(R.id.bundleProgressBar).visibility = View.INVISIBLE
                                    val scrollViewContainer: NestedScrollView = findViewById(R.id.nestedScrollView)
                                    setAnimation(scrollViewContainer)
                                    // Without a billing connection no product query is made, and
                                    // the button just reads 'Coming Soon!'.
                                    if (billingFragment.isConnected) { getProductInfo()} else updatePrice("Coming Soon!")
                                }
                            }
                        };



                        findViewById<RecyclerView>(R.id.bundleComicsRecycler).layoutManager = layoutMan
                        findViewById<RecyclerView>(R.id.bundleComicsRecycler).addItemDecoration(GridItemDecoration(10, 3))
                        findViewById<RecyclerView>(R.id.bundleComicsRecycler).adapter = BundleItemAdapter(comics)


                        // Appends the count to the header's existing text, so a header of
                        // 'Includes' with 4 comics becomes 'Includes (4 books)'.
                        val newHeader = "${findViewById<TextView>(R.id.bundleIncludesHeader).text} (${comics.size} books)"
                        findViewById<TextView>(R.id.bundleIncludesHeader).text = newHeader



                    }
                }
            }
        )
    }

    /**
     * Going back always opens StoreActivity and finishes this one, rather than returning through
     * the back stack.
     */
    override fun goBack()
    {
        startActivity(Intent(this, StoreActivity::class.java))
        finish()
    }
}
