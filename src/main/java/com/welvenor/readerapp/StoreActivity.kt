/*
 * Runs the store screen: on creation it hides the main scroll view, requests carousel items and
 * series groups, and sets up a looping carousel that advances itself every five seconds. The
 * scroll view is shown again once the series-group fragments have been committed. Each loading
 * step first asks LoginManager whether the user is authorized and passes that flag on to its
 * request. OkHttp callbacks replace the carousels and bundles lists and post their view changes
 * with runOnUiThread; the carousel page listener reads those lists. Bundles are fetched again on
 * every resume, and the auto-scroll task is removed on pause and posted again on the next resume.
 */
package com.welvenor.readerapp

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.ProductDetails
import com.google.gson.GsonBuilder
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.Fragments.BillingFragment
import com.welvenor.readerapp.Fragments.SeriesWheelFragment
import com.welvenor.readerapp.Interfaces.BillableActivity
import com.welvenor.readerapp.Utility.ActivityExtensions.addScrollToTopOnBack
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Carousel
import com.welvenor.readerapp.models.ComicBundle

import java.io.IOException

import kotlin.math.abs

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import me.relex.circleindicator.CircleIndicator

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class StoreActivity : AppCompatActivity(), BillableActivity {
    lateinit var fragmentManager: FragmentManager
    lateinit var mainHandler: Handler

    private var isOverScrolling = false
    private var overScrollTop = false
    private var wasPaused = false
    /**
     * One client is shared by the bundle and carousel requests.
     */
    private val client = OkHttpClient()
    /**
     * Replaced wholesale by the carousel response. The page listener uses its size to find the
     * wrap-around pages, and it stays empty until that response arrives.
     */
    private var carousels = listOf<Carousel>()
    private var bundles = listOf<ComicBundle>()
    lateinit var billingFragment: BillingFragment

    /**
     * Starts an activity with this activity's own intent, which opens the store screen again. This
     * instance is not finished here.
     */
    fun reloadStore() {
        intent
        startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setLogo(R.drawable.idwlogo_white)
        supportActionBar?.setDisplayUseLogoEnabled(true)

        // The same transition pair is applied again in finish, so opening and closing look alike.
        overridePendingTransition(R.anim.fade_in_activity, R.anim.replace_anim)

        Log.d("StoreActivity", "Before set content")
        setContentView(R.layout.activity_store)

        InkyPenAPI.loadState(this)

        Log.d("StoreActivity", "After set content")
        // Stays hidden until createSeriesGroups has attached its fragments and fades the view in.
        findViewById<ScrollView>(R.id.mainScrollView).visibility = View.INVISIBLE

        fragmentManager = supportFragmentManager
        billingFragment =
            fragmentManager.findFragmentById(R.id.billingFragment) as BillingFragment
        // Both loads are asynchronous, so onCreate carries on without waiting for their responses.
        getCarouselItems()
        createSeriesGroups()
        OverScrollDecoratorHelper.setUpOverScroll(findViewById<ScrollView>(R.id.mainScrollView))

        // RECYCLER VIEW AND CIRCLE INDICATOR

        findViewById<ViewPager2>(R.id.carouselViewPager).offscreenPageLimit = 10
        // Snaps the horizontal bundle list to the nearest item when a fling ends.
        LinearSnapHelper().attachToRecyclerView(findViewById<RecyclerView>(R.id.bundleRecycler))

        findViewById<ViewPager2>(R.id.carouselViewPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    val indicator =
                        findViewById<CircleIndicator>(R.id.carouselIndicator)
                    // The code treats page 0 and page size + 1 as wrap pages. With 3 carousels the
                    // pages run 0 to 4, and reaching page 4 jumps back to page 1 without animation
                    // while the indicator shows the first dot.
                    if (position >= carousels.size + 1) {
                        findViewById<ViewPager2>(R.id.carouselViewPager).setCurrentItem(
                            1,
                            false
                        )
                        indicator.animatePageSelected(0)
                    } else if (position == 0 && positionOffsetPixels == 0) {
                        findViewById<ViewPager2>(R.id.carouselViewPager).setCurrentItem(
                            carousels.size,
                            false
                        )
                    }
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val indicator =
                        findViewById<CircleIndicator>(R.id.carouselIndicator)
                    // The dot shown is position - 1, so page 1 lights dot 0. Page 0 leaves the
                    // indicator unchanged because onPageScrolled moves the pager straight to the
                    // last real page.
                    if (position >= carousels.size + 1) {
                        indicator.animatePageSelected(0)
                    } else if (position == 0) {
                    } else {
                        indicator.animatePageSelected(position - 1)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                    // Only a real user drag cancels auto-scroll, because fakeDrag also reports
                    // DRAGGING, which is why isFakeDragging is checked. Once cancelled, the loop
                    // stays off until onPause and onResume post it again.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        if (!findViewById<ViewPager2>(R.id.carouselViewPager).isFakeDragging) {
                            mainHandler.removeCallbacks(cycleCarouselTask)
                            carouselAutoScrolling = false
                        }
                    }
                    super.onPageScrollStateChanged(state)
                }
            })

        findViewById<ViewPager2>(R.id.carouselViewPager).setOnTouchListener(object : View.OnTouchListener {
            // Measured in pixels against raw screen coordinates taken at ACTION_DOWN.
            var dragthreshold = 30
            var downX = 0
            var downY = 0
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX.toInt()
                        downY = event.rawY.toInt()
                    }
                    MotionEvent.ACTION_MOVE -> {
                            val xDiff = abs(event.rawX.toInt() - downX)
                            val yDiff = abs(event.rawY.toInt() - downY)
                            // The axis that moved more, once past 30 px, decides which ancestor
                            // may intercept the gesture. For example, dx 10 and dy 40 count as
                            // vertical, so the page can scroll. A move under 30 px on both axes
                            // changes nothing.
                            if (yDiff > xDiff && yDiff > dragthreshold) {
                                findViewById<ViewPager2>(R.id.carouselViewPager).parent.requestDisallowInterceptTouchEvent(
                                    false
                                )
                                findViewById<ScrollView>(R.id.mainScrollView).parent.requestDisallowInterceptTouchEvent(
                                    true
                                )
                            } else if (xDiff > yDiff && xDiff > dragthreshold) {
                                findViewById<ViewPager2>(R.id.carouselViewPager).parent.requestDisallowInterceptTouchEvent(
                                    true
                                )
                                findViewById<ScrollView>(R.id.mainScrollView).parent.requestDisallowInterceptTouchEvent(
                                    false
                                )
                            }

                    }
                    // Both flags are cleared on release, so the next gesture starts with default
                    // interception.
                    MotionEvent.ACTION_UP -> {
                        findViewById<ScrollView>(R.id.mainScrollView).parent.requestDisallowInterceptTouchEvent(
                            false
                        )
                        findViewById<ViewPager2>(R.id.carouselViewPager).parent.requestDisallowInterceptTouchEvent(
                            false
                        )
                    }
                }
                // Returning false lets the pager still handle every event itself.
                return false
            }
        })

        addScrollToTopOnBack(findViewById<ScrollView>(R.id.mainScrollView))

        // The handler is created last in onCreate. The auto-scroll task advances once as soon as
        // the main queue runs it, then again every 5000 ms.
        mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(cycleCarouselTask)
    }

    /**
     * The auth check runs the loader below with true or false, depending on which callback
     * LoginManager invokes.
     */
    fun createSeriesGroups() {
        LoginManager.checkAuthorized(
            this, {
                createSeriesGroups(true)
            },
            {
                createSeriesGroups(false)
            }
        )
    }

    /**
     * Turns every series entry loaded by StoreController into a SeriesWheelFragment carrying the
     * group name and auth flag, in entry order.
     */
    fun createSeriesGroups(authorized: Boolean) {
        StoreController.loadMessagesAndSeriesGroups(authorized) {
            val seriesWheelFragments = StoreController.seriesEntries.map { seriesEntry ->
                Log.d("StoreActivity", "Create fragment.")
                Log.d("createSeriesGroups", "Creating series group: ${seriesEntry.title}")

                val seriesGroup = StoreController.createSeriesGroup(seriesEntry)
                SeriesWheelFragment.newInstance(seriesGroup.name, authorized)
            }

            // All fragments are added in a single fading transaction, so they appear together.
            // commitAllowingStateLoss keeps the commit from throwing if the callback arrives after
            // the activity state was saved.
            supportFragmentManager.beginTransaction().apply {
                setReorderingAllowed(true)
                setCustomAnimations(
                    R.anim.fade_in,
                    R.anim.fade_in,
                    R.anim.fade_in,
                    R.anim.fade_in
                )
                seriesWheelFragments.forEach { fragment ->
                    add(R.id.seriesGroupFrame, fragment)
                }
            }.commitAllowingStateLoss()

            // executePendingTransactions runs the commit at once, so the fragments are attached
            // before the scroll view turns visible and fades in.
            runOnUiThread {
                fragmentManager.executePendingTransactions()
                findViewById<ScrollView>(R.id.mainScrollView).visibility = View.VISIBLE
                setAnimation(findViewById<ScrollView>(R.id.mainScrollView))
            }

        }
    }

    private var carouselAutoScrolling: Boolean = false
    /**
     * The task reposts itself, so it keeps running until it is removed from mainHandler. That
     * happens in onPause, on a user drag, or when the carousel comes back empty.
     */
    private val cycleCarouselTask = object : Runnable {
        override fun run() {
            carouselAutoScrolling = true
            fakeDrag()
            mainHandler.postDelayed(this, 5000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets onResume restart the loop only after a pause, since onCreate has already posted it
        // for the first resume. The flag stays true once set.
        wasPaused = true
        mainHandler.removeCallbacks(cycleCarouselTask)
        carouselAutoScrolling = false
        // Records the store as the source screen for GoBackManager. onStop sets the same value.
        GoBackManager.sourceScreen = "Store"
    }

    override fun onStop() {
        super.onStop()
        GoBackManager.sourceScreen = "Store"
    }

    override fun onResume() {
        super.onResume()
        InkyPenAPI.loadState(this)
        if (wasPaused)
            mainHandler.post(cycleCarouselTask)
        // Bundles are fetched on every resume, including the first, and the adapter is replaced
        // each time.
        getBundleItems()
        // Purchases are queried only once billing is connected. onStart makes the same check, so a
        // normal start can query twice.
        if (billingFragment.isConnected) {
            billingFragment.queryPurchases(this)
        }
    }

    /**
     * Moves the carousel forward by one drag of 55% of the display width. The negative offset
     * pulls content left, toward the next page. On a 1080 px wide display the drag is 594 px.
     */
    fun fakeDrag() {
        findViewById<ViewPager2>(R.id.carouselViewPager).beginFakeDrag()
        val displayMetrics = DisplayMetrics()
        @Suppress(
            "DEPRECATION"
        )
        // The deprecation suppression covers only this display-metrics call.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val points = displayMetrics.widthPixels * 0.55f
        findViewById<ViewPager2>(R.id.carouselViewPager).fakeDragBy(-points)
        findViewById<ViewPager2>(R.id.carouselViewPager).endFakeDrag()
    }

    private fun getCarouselItems() {
        LoginManager.checkAuthorized(
            this, {
                getCarouselItemsData(true)
            },
            {
                getCarouselItemsData(false)
            }
        )
    }

    private fun getBundleItems() {
        LoginManager.checkAuthorized(
            this, {
                getBundleItemsData(true)
            },
            {
                getBundleItemsData(false)
            }
        )
    }

    private fun getBundleItemsData(authorized: Boolean) {
        val request = RequestGen.get(
            "/discover/bundles",
            authorized
        )

        client.newCall(request).enqueue(
            object : Callback {
                // A failed call only logs, so the bundle views keep whatever state they had.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("StoreActivity", "Could not get bundle data.")
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read before the status check so it is logged for any code.
                    // string() consumes the body, so it cannot be read twice.
                    val bodyStr = response.body?.string()
                    Log.i("StoreActivity", "Bundle Response Code: ${response.code}")
                    Log.i("StoreActivity", "Bundle Body: $bodyStr")

                    val gson = GsonBuilder()
                        .create()
                    // Supplies the generic list type that Gson needs to build a List<ComicBundle>.
                    val itemListType = ComicBundleListType().type
                    if (response.code == 200) {
                        bundles = gson.fromJson(bodyStr, itemListType)
                        Log.i("StoreActivity", "Bundles found: ${bundles.size}")
                        // OkHttp runs enqueue callbacks off the main thread, so all view work is
                        // posted back to it.
                        runOnUiThread {
                            val layoutManager =
                                LinearLayoutManager(this@StoreActivity)
                            layoutManager.orientation = RecyclerView.HORIZONTAL
                            findViewById<RecyclerView>(R.id.bundleRecycler).layoutManager =
                                layoutManager
                            findViewById<RecyclerView>(R.id.bundleRecycler).adapter =
                                ComicBundleAdapter(
                                    bundles
                                )
                            findViewById<RecyclerView>(R.id.bundleRecycler).alpha = 0F
                            findViewById<RecyclerView>(R.id.bundleRecycler).animate().alpha(
                                1000F
                            ).setDuration(1).setListener(null)
                            findViewById<TextView>(R.id.bundlesTitleView).alpha = 0F
                            findViewById<TextView>(R.id.bundlesTitleView).animate().alpha(
                                1000F
                            ).setDuration(1).setListener(null)
                            // An empty list hides both the title and the recycler with GONE, so
                            // they take no space in the layout.
                            if (bundles.size == 0) {
                                findViewById<TextView>(R.id.bundlesTitleView).visibility =
                                    View.GONE
                                findViewById<RecyclerView>(R.id.bundleRecycler).visibility =
                                    View.GONE

                            }
                        }
                    } else {
                        // Any status other than 200 hides the title and removes it from
                        // mainLayout. The recycler is left as it was.
                        runOnUiThread {
                            findViewById<TextView>(R.id.bundlesTitleView).visibility =
                                View.INVISIBLE
                            findViewById<LinearLayout>(R.id.mainLayout).removeView(
                                findViewById<TextView>(
                                    R.id.bundlesTitleView
                                )
                            )
                        }

                    }
                }
            }
        )
    }

    private fun getCarouselItemsData(authorized: Boolean) {
        val request = RequestGen.get(
            "/discover/carousel/v2",
            authorized
        )

        client.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("StoreActivity", "Nope. Couldn't search.")
                }

                override fun onResponse(call: Call, response: Response) {
                    // Only a 200 response has its body read and parsed. Other codes just close the
                    // response.
                    if (response.code == 200) {
                        val bodyStr = response.body?.string()
                        Log.i("StoreActivity", "Carousel Response Code: ${response.code}")
                        Log.i("StoreActivity", "Carousel Body: $bodyStr")

                        val gson = GsonBuilder()
                            .create()
                        val itemListType = CarouselListType().type
                        carousels = gson.fromJson(bodyStr, itemListType)
                        Log.i("StoreActivity", "Carousel items found: ${carousels.size}")
                        runOnUiThread {
                            val adapter = CarouselAdapter(carousels)

                            findViewById<ViewPager2>(R.id.carouselViewPager).adapter = adapter
                            // Starts on page 1, the first real item, because page 0 is the wrap
                            // page that leads back to the last item.
                            findViewById<ViewPager2>(R.id.carouselViewPager).setCurrentItem(
                                1,
                                false
                            )
                            val indicator =
                                findViewById<CircleIndicator>(R.id.carouselIndicator)
                            // Creates one dot per carousel item, with dot 0 selected.
                            indicator.createIndicators(carousels.size, 0)
                            // With no items the pager is hidden and the self-posting auto-scroll
                            // task is removed, so it stops advancing.
                            if (carousels.size < 1) {
                                findViewById<ViewPager2>(R.id.carouselViewPager).visibility =
                                    View.GONE
                                mainHandler.removeCallbacks(cycleCarouselTask)
                            }
                        }
                    } else {
                        response.close()
                    }

                }

            }
        )
    }

    /**
     * Plays the fade_in animation on the given view.
     */
    fun setAnimation(view: View) {
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_in)
        view.startAnimation(animation)
    }

    /**
     * No billing events are handled by this screen; the purchase checks happen only in onStart and
     * onResume.
     */
    override fun onBillingReady() {

    }

    override fun onPurchaseSucessful(curActivity: Activity) {

    }

    override fun onPurchasesUpdated() {

    }

    override fun onSKUdetailsUpdated(skuDetails: List<ProductDetails>) {

    }

    override fun onStart() {
        super.onStart()
        if (billingFragment.isConnected) {
            billingFragment.queryPurchases(this)
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    /**
     * The transition is applied after super.finish so that closing uses the same fade as opening.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in_activity, R.anim.replace_anim)
    }

}
