/*
 * Runs a full-screen comic reader that fetches a comic's page list over HTTP, shows it in a
 * ViewPager2, resumes at the user's saved page and sends a PATCH with the new page whenever the
 * reader moves to another page. Once login is checked, the page request and the progress request
 * run concurrently with no set order, so each one moves the pager to the saved page when it
 * completes. Touch handling and setZoomed switch pager swiping on and off so that pinch and pan
 * gestures reach the page image. Billing work goes through the BillingFragment: a product id is
 * set, its details come back through onSKUdetailsUpdated and are shown on the LastPageFragment,
 * and a successful purchase opens a dialog for the next book.
 */
package com.welvenor.readerapp

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.ProductDetails
import com.github.debop.kodatimes.asUtc
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.Fragments.BillingFragment
import com.welvenor.readerapp.Fragments.LastPageFragment
import com.welvenor.readerapp.Fragments.PurchaseSuccessfulFragment
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.Utility.ActivityExtensions.handleCannotLogin
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Page
import com.welvenor.readerapp.models.UserComicData
import com.otaliastudios.zoom.ZoomImageView
import com.squareup.picasso.Picasso

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.joda.time.DateTime

/**
 * Both the reader and the BillableActivity callback target for the embedded billing fragment.
 */
class ReaderActivity: AppCompatActivity(), BillableActivity {

    /**
     * ViewPager2 keeps this many pages on each side of the current one built ahead of time, so the
     * images of nearby pages start loading early.
     */
    private val NUMBER_OF_PRELOADED_PAGES = 15

    /**
     * The comic id as text. It is parsed with toInt each time a request needs it.
     */
    lateinit var comicData: String
    lateinit var seriesID: String
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var fragmentManager: FragmentManager
    lateinit var billingFragment: BillingFragment
    /**
     * Stays null until the progress request returns, and also stays null when the user cannot sign
     * in. It is written on the OkHttp callback thread and read from UI callbacks.
     */
    private var userComicData: UserComicData? = null
    lateinit var lastPageFragment: LastPageFragment
    /**
     * Set only by onSKUdetailsUpdated. getPrice checks whether it is initialised; getSkuDetails
     * does not, so that method needs details to have arrived already.
     */
    lateinit var currentSkuDetails: List<ProductDetails>

    /**
     * Stays empty until getComic parses a response. While it is empty, updateReadingProgress sends
     * nothing.
     */
    private var pageList: List<Page> = listOf()

    private val client = OkHttpClient()
    private var wasPaused = false
    /**
     * Mirrors whether setZoomed last locked pager swiping.
     */
    private var zoomed = false

    private lateinit var currentSKU: String

    private var skusReceived = false

    /**
     * Starts as false, which means closed. It flips after every toggle.
     */
    private var menuOpen = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A window feature must be requested before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_reader_new)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // If the extra is missing, the string template produces the text "null", which toInt
        // cannot parse.
        comicData = "${intent.getStringExtra(ComicViewActivity.COMIC_ID)}"
        Log.d("READER", "comicData: $comicData")
        seriesID = "${intent.getStringExtra(ComicViewHolder.SERIES_ID)}"
        Log.d("READER", "seriesID: $seriesID")

        fragmentManager = supportFragmentManager
        // The cast requires the inflated layout to hold a BillingFragment under this id.
        // setContentView above has already inflated that layout.
        billingFragment = fragmentManager.findFragmentById(R.id.billingFragment) as BillingFragment

        if (getTutorialState()) {
            findViewById<ConstraintLayout>(R.id.tutorial).visibility = View.GONE
        }

        // When signed in, the saved progress and the pages are requested together. When not signed
        // in, the pages are fetched without credentials and no progress record exists, so
        // updateReadingProgress returns early on every page change.
        LoginManager.checkAuthorized(this,
            onSignedIn = {
                getUserComicData(comicData.toInt())
                getComic(comicData.toInt(),true)
            },
            onCannotAuthorize = {
                if(comicIsFree(comicData)) {
                    getComic(comicData.toInt(), false)
                } else {
                    handleCannotLogin()
                }
           }

        )

        // Tapping the tutorial image saves it as completed, so onCreate and onResume hide the
        // tutorial from then on.
        findViewById<ImageView>(R.id.tutorialImage).setOnClickListener {

            setTutorialState(true)
            findViewById<ConstraintLayout>(R.id.tutorial).visibility = View.GONE
        }

        findViewById<ViewPager2>(R.id.reader_viewpager).offscreenPageLimit = NUMBER_OF_PRELOADED_PAGES

        findViewById<ViewPager2>(R.id.reader_viewpager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // positionOffset runs from 0 up to just under 1. Once a swipe is more than 90% of
                // the way to the next page, zoom is cleared so swiping works again on the new
                // page.
                if(positionOffset > 0.9)  {

                    setZoomed(false)

                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The adapter holds the page list plus one repeated final page. For 10 pages it
                // has 11 items and idx is 10, so positions 0–9 report progress and position 10
                // only logs.
                val idx = findViewById<ViewPager2>(R.id.reader_viewpager).adapter?.itemCount?.minus(1)

                if (position >= idx!!) {
                    Log.e("READER", "LAST PAGE.")
                } else {
                    updateReadingProgress(position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })


    }

    // Store flag to indicate activity is paused
    override fun onPause() {
        // Indicate activity is paused
        wasPaused = true

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to the reader logs another view_item event.
        trackAnalytics()

        if (wasPaused) {
            wasPaused = false
        }

        Log.i("READER","ReaderActivity.onResume()")
        if (getTutorialState()) {
            findViewById<ConstraintLayout>(R.id.tutorial).visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(ReaderActivity::class.simpleName, "on Stop...")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(ReaderActivity::class.simpleName, "on Destroy...")
    }

    override fun onPurchasesUpdated() {
        return
    }

    /**
     * Returns "N/A" when no details exist or the list is empty, and "??" when the first product
     * has no one-time offer. Otherwise it returns that offer's formatted price.
     */
    fun getPrice(): String {
        val price: String?

        if(!::currentSkuDetails.isInitialized || currentSkuDetails.isEmpty()) {
            return "N/A"
        } else {
            price = currentSkuDetails[0].oneTimePurchaseOfferDetails?.formattedPrice

            return price ?: "??"
        }
    }

    /**
     * Zooming locks pager swiping so drags pan the image; unzooming unlocks it.
     */
    fun setZoomed(zoom: Boolean){
        zoomed = zoom

        if(zoom) {
            findViewById<ViewPager2>(R.id.reader_viewpager).isUserInputEnabled = false
        } else if(!zoom){
            findViewById<ViewPager2>(R.id.reader_viewpager).isUserInputEnabled = true
        }

        Log.i("ReaderActivity", "isUserInputEnabled: ${findViewById<ViewPager2>(R.id.reader_viewpager).isUserInputEnabled}")
    }
    /**
     * Called for each page image as it loads. It installs the pager's touch listener again,
     * replacing the previous one, and attaches gesture and touch listeners to this view on the UI
     * thread.
     */
    fun setupImageView(view: ZoomImageView) {
        setupViewPager()

        runOnUiThread {
            val gestureDetector = GestureDetector(applicationContext, ImageGestureListener(this, view))
            view.setOnTouchListener(ImageTouchListener(view, this, gestureDetector))
        }
    }

    /**
     * The item id is the series id and the item name is the comic id text.
     */
    fun trackAnalytics () {

        var bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, seriesID)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, comicData)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "comic")

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM,bundle)
    }

    /**
     * Child 0 of ViewPager2 is its internal RecyclerView. The listener locks paging while more
     * than one finger is down, for a pinch, and unlocks it at one finger. It then forwards the
     * event, so normal scrolling still happens.
     */
    private fun setupViewPager () {

        findViewById<ViewPager2>(R.id.reader_viewpager).getChildAt(0).setOnTouchListener { v, event ->
            val pointerCount: Int?= event?.pointerCount

            if( pointerCount!! > 1) {
                findViewById<ViewPager2>(R.id.reader_viewpager).isUserInputEnabled = false
            } else if (event?.pointerCount == 1) {

                findViewById<ViewPager2>(R.id.reader_viewpager).isUserInputEnabled = true
            }
            v?.onTouchEvent(event) ?: true
        }
    }

    @Deprecated("TODO: Write meaningful message")
    override fun onBackPressed() {
        finish()
    }

    /**
     * The authorized flag decides whether RequestGen attaches credentials. A response code other
     * than 200, or an empty body, shows a toast and closes the reader on the UI thread.
     */
    private fun getComic(id: Int, authorized: Boolean) {
        val request = RequestGen.get("/comic/$id/pages", authorized)

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // An OkHttp body can be read only once, so its text is kept for both the log and
                // the parse.
                val bodyText =  response.body?.string()
                var i = 0
                for (header: Pair<String, String> in response.headers) {
                    Log.i("READER", "$i: $header")
                    i++
                }
                Log.i("READER", "Response Code: ${response.code}")
                Log.i("READER", "Response Body: $bodyText")

                if (response.code != 200 || bodyText.isNullOrBlank()) {
                    Log.i("REARDER", "Body was null or blank")
                    runOnUiThread {
                        Toast.makeText(this@ReaderActivity, "Comic Data not available", Toast.LENGTH_LONG).show();
                        finish()
                    }

                    return
                } else {

                    val gson = GsonBuilder().create()

                    // PageListType supplies the generic List<Page> type that Gson needs. A plain
                    // class token would lose the element type.
                    val pageListType = PageListType().type
                    pageList = gson.fromJson<List<Page>>(bodyText, pageListType)
                    // The last page is repeated as an extra final item. For example, pages 0–4
                    // become six items, with item 5 showing page 4 again. An empty list stays
                    // empty.
                    val previewPage = pageList.takeLast(1)
                    val newList = pageList + previewPage
                    runOnUiThread(Runnable {

                            findViewById<ViewPager2>(R.id.reader_viewpager).adapter = BookModeFragmentAdapter(newList, seriesID, supportFragmentManager, lifecycle)

                        // If progress has not arrived yet this goes to page 0, and
                        // getUserComicData moves the pager again when it does arrive.
                        findViewById<ViewPager2>(R.id.reader_viewpager).setCurrentItem(userComicData?.readingProgress ?: 0)

                    })
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("READER", "ERROR:" + e.message)
                // Network failures show an error alert on the UI thread with the failure callback
                // for this activity.
                runOnUiThread { AlertGen.unkownError(this@ReaderActivity, e, getComicFailureCallback(this@ReaderActivity)) }
            }
        })
    }

    /**
     * Can be called from any thread, because the alert is posted to the UI thread.
     */
    fun handleBookMOdeException(ex: IOException) {
        runOnUiThread { AlertGen.unkownError(this@ReaderActivity, ex, bookModeExceptionCallback(this@ReaderActivity)) }
    }

    //gets UserComicData for the comics, or creates a new one if none existed
    private fun getUserComicData(contentId: Int) {
        Log.d("getUserComicData", "getUserComicData($contentId)")
        val request = UserComicData.getRequest(contentId)

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(
                    "getUserComicData",
                    "Could not get the correct reader progress: $e -- Set the page number to 0!"
                )
                this@ReaderActivity.userComicData = UserComicData(LoginManager.accountInfo?.userid, contentId, 0, DateTime().asUtc().toString())
            }

            override fun onResponse(call: Call, response: Response) {
                // Cleared first so that an unparsable or missing body leaves null, which triggers
                // the default record below.
                this@ReaderActivity.userComicData = null
                val bodyText: String? = response.body?.string()

                Log.d("getUserComicData", "USERCOMICDATA bodyText: $bodyText")

                val gson: Gson = GsonBuilder().create()
                this@ReaderActivity.userComicData = gson.fromJson(
                    bodyText.takeIf { response.code == 200 },
                    UserComicData::class.java
                )
                Log.d("getUserComicData", "comicId: ${this@ReaderActivity.userComicData?.comicId}")
                Log.d("getUserComicData", "userId: ${this@ReaderActivity.userComicData?.userId}")
                if (this@ReaderActivity.userComicData == null) {
                    Log.d("getUserComicData", "object was null, creating new one.")
                    Log.d(
                        "getUserComicData",
                        "userid:" + LoginManager.accountInfo?.userid
                    )
                    Log.d("getUserComicData", "comicId:$contentId")
                    this@ReaderActivity.userComicData = UserComicData(
                        LoginManager.accountInfo?.userid, contentId, 0,
                        DateTime().asUtc().toString()
                    )
                }
                // The pages may have come first: resume at the saved page
                runOnUiThread { findViewById<ViewPager2>(R.id.reader_viewpager).setCurrentItem(userComicData?.readingProgress ?: 0) }
            }
        })
    }

    //change the current reading progress for current comic and submit that logg to API
    fun updateReadingProgress(pageNumber: Int) {
        if (userComicData?.readingProgress == null) {
            Log.i("READER", "userComicData has no reading progress. Setting it to 0")
            userComicData?.updateProgress(0)
        }
        if (userComicData == null) {
            return
        }
        if (userComicData?.readingProgress == pageNumber) {
            Log.w("READER", "Did not submitt progress: Same page.")
            return
        }

        val seriesID = SeriesController.currentSeries?.id

        if (pageList.size > 0) {


            Log.i("READER", "Current Reading Progress: $pageNumber")
            // The returned record replaces the current one, so the next same-page check compares
            // against this page.
            userComicData = userComicData!!.updateProgress(pageNumber)


            val userComicDataJson =
                GsonBuilder().create().toJson(userComicData)

            Log.i("READER", "ReadingProgress json: $userComicDataJson")
            val body = userComicDataJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())


            val request: Request = patchWithParams(
                "/mycomics/${userComicData!!.userId}", body,true)

            client.newCall(request).enqueue(ProgressCallback())
        }
    }

    /**
     * Joins the base URL and the relative path into a PATCH request. Credentials are added only
     * when requiresAuth is true, and it defaults to false.
     */
    fun patchWithParams (
        relativeUrl: String,
        requestBody: RequestBody,
        requiresAuth: Boolean = false): Request {

        val reqBuilder = Request.Builder().url(InkyPenAPI.BASE_URL + relativeUrl).patch(requestBody)

        return RequestGen.authIfRequired(reqBuilder, requiresAuth).build()
    }

    //load a bitmap into a view
    fun loadImageIntoView(url:String, view: View, lastPage: Boolean) {

        runOnUiThread {
            if (lastPage) {

            } else {
                this.setupImageView((view as ZoomImageView))

                Picasso.get().load(url).into(view as ImageView)
            }
        }
    }


    //sets the value for the Tutorial state

    fun setTutorialState(done: Boolean) {
        // The setter and the getter share this preferences file and key. commit writes
        // synchronously before returning.
        val sp = this.getSharedPreferences("com.welvenor.androidApp.tutorial", Context.MODE_PRIVATE)

        with(sp.edit()) {
            putBoolean("TUTORIAL_COMPLETE", done)
            commit()
        }

        Log.i("READER", "Saving Tutorial State: $done")

    }

    fun getTutorialState(): Boolean {
        val sp = this.getSharedPreferences("com.welvenor.androidApp.tutorial", Context.MODE_PRIVATE)
        // The value defaults to false, so the tutorial stays visible until it is first dismissed.
        val tutorialCompleted = sp.getBoolean("TUTORIAL_COMPLETE", false)

        Log.i("READER", "Loading Tutorial State: $tutorialCompleted")

        return tutorialCompleted
    }

    /**
     * Opening slides both bars to translation 0 in 150 ms. Closing moves the bottom bar down 200
     * px and the top bar up 200 px in 250 ms. The flag flips after the animations start, so the
     * next call reverses the direction.
     */
    fun toggleReaderMenuAnimation() {

        val reader_menu = findViewById<FrameLayout>(R.id.reader_menu)
        val reader_menutop = findViewById<FrameLayout>(R.id.reader_menutop)


        when (true) {
            !menuOpen -> {
                Log.i("READER", "Reader Menu Opening...")
                ObjectAnimator.ofFloat(reader_menu, "translationY", 0f).apply {
                    duration = 150
                    start()
                }
                ObjectAnimator.ofFloat(reader_menutop, "translationY",0f).apply {
                    duration = 150
                    start()
                }

            }
            else -> {
                Log.i("READER", "Reader Menu Closing...")
                ObjectAnimator.ofFloat(reader_menu, "translationY", 200f).apply {
                    duration = 250
                    start()
                }

                ObjectAnimator.ofFloat(reader_menutop, "translationY",-200f).apply {
                    duration = 250
                    start()
                }
            }
        }
        menuOpen = !menuOpen
    }

    /**
     * Only scroll mode leaves the reader, by starting ScrollModeActivity. This activity is not
     * finished, so back returns to it. The other modes change nothing.
     */
    fun setReadingMode(mode: ReadingMode): Unit {

        when (mode) {
            ReadingMode.ScrollMode -> startActivity(Intent(this, ScrollModeActivity::class.java))
            ReadingMode.BookMode -> return
            ReadingMode.NormalMode -> return
        }
    }

    /**
     * With other activities below it in the task, finishing returns to them. As the task root it
     * opens MyBooksActivity instead and stays alive itself.
     */
    fun exitReader() {
        if(!isTaskRoot) {
           finish()
        } else {
            startActivity(Intent(this, MyBooksActivity::class.java))
        }
    }

    /**
     * The product id is kept so that retrySKU and makePurchase can reuse it. The query result
     * comes back through onSKUdetailsUpdated.
     */
    fun setSKU(sku: String) {
        currentSKU = sku
        billingFragment.querySkuDetails(currentSKU)
    }

    /**
     * Needs setSKU to have run first, because currentSKU is lateinit. It queries again only while
     * billing is connected.
     */
    fun retrySKU(){
        if(billingFragment.isConnected) {
            billingFragment.querySkuDetails(currentSKU)
        }
    }

    /**
     * Does nothing until a non-blank product id has been set.
     */
    fun makePurchase() {

        if (::currentSKU.isInitialized && !currentSKU.isBlank()) {
            billingFragment.makePurchase(this, currentSKU)

        }
    }

    /**
     * Needs lastPageFragment to be set through setLastPage first. A product without a one-time
     * price leaves the label unchanged, and an empty result shows "Product Not Found".
     */
    override fun onSKUdetailsUpdated(skuDetails: List<ProductDetails>) {
        skusReceived = true
        currentSkuDetails = skuDetails

        if (!currentSkuDetails.isEmpty()) {
            val price = currentSkuDetails[0].oneTimePurchaseOfferDetails?.formattedPrice

            if(price != null) {
                lastPageFragment.updatePrice(price)
            }
        } else if (currentSkuDetails.isEmpty()) {
            lastPageFragment.updatePrice("Product Not Found")
        }
    }

    /**
     * The next book comes from the last-page fragment and must be non-null. Its title and its id,
     * as text, become the dialog's arguments.
     */
    override fun onPurchaseSucessful(curActivity: Activity) {

      val newBook = lastPageFragment.getNextBook()

        val dialog = PurchaseSuccessfulFragment()

        var bundle = Bundle()

        bundle.putString("title", newBook!!.title)
        bundle.putString("comicID", "${newBook.id}")

        dialog.arguments = bundle

        dialog.show(supportFragmentManager, "purchaseSuccessfulDialog")

    }

    /**
     * Once billing is connected, existing purchases are queried for this activity.
     */
    override fun onBillingReady() {
        billingFragment.queryPurchases(this)
    }

    /**
     * Throws if details have not arrived or the list is empty.
     */
    fun getSkuDetails(): ProductDetails {
        return currentSkuDetails.get(0)
    }

    /**
     * Must run before any billing callback uses lastPageFragment, because it is lateinit.
     */
    fun setLastPage(frag: LastPageFragment) {
        lastPageFragment = frag
    }

    private fun comicIsFree(comicsData: String): Boolean {
        //TODO: Change this to check if the current comic is actually free
        return true
    }


}
