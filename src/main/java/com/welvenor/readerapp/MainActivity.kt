/*
 * Serves as the launch screen. On create it reads debug and download launch extras and plays entry
 * animations on the backgrounds, logo and notification banner. Each onStart reloads saved state
 * and probes the server with a short-timeout request to "/account": any HTTP response counts as
 * online, and a network failure counts as offline. In online mode LoginManager decides between
 * going straight to the store and showing the start fragment; offline mode shows the offline
 * fragment. All fragments go through one FragmentSwapper in fragmentLayout, which is cleared when
 * the activity stops.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.welvenor.readerapp.Fragments.OfflineFragment
import com.welvenor.readerapp.Fragments.StartOnlineFragment
import com.welvenor.readerapp.Utility.FragmentSwapper
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.NetworkChecker
import com.welvenor.readerapp.Utility.RequestGen
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class MainActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Owns whatever fragment sits in fragmentLayout; set replaces it, and clear empties it on stop
     * and before leaving for the store.
     */
    private val swapper: FragmentSwapper = FragmentSwapper(this, R.id.fragmentLayout)
    /**
     * With this set to true, onCreate always takes the animation branch and never hides the
     * backgrounds.
     */
    val SHOW_BACKGROUND_IMAGE = true


    companion object {
        /**
         * Lives in the companion, so once a launch sets it, it stays true for every later instance
         * in the process; other classes can only read it, through enableDownloads.
         */
        private var iEnableDownloads = false
        val scrollInfiniteLoop = false
        val enableDownloads: Boolean get() = iEnableDownloads
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first, so the Picasso debug indicators and the download switch are set before any
        // view or network work starts.
        handleLaunchFlags()

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        if (SHOW_BACKGROUND_IMAGE) {
            setFadeAnimation(findViewById(R.id.upperbackground))
            setFadeAnimation(findViewById(R.id.lowerbackground))
        } else {
            findViewById<FrameLayout>(R.id.upperbackground).visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.lowerbackground).visibility = View.INVISIBLE
        }
        setFadeAnimation(findViewById(R.id.logoView))
        setSlideAnimation(findViewById(R.id.notificationMessageNewApp))

    }

    fun setFadeAnimation(view : View){
        val startAnimation = AnimationUtils.loadAnimation(view.context, R.anim.fade_in_slow)
        view.startAnimation(startAnimation)
    }

    fun setBounceAnimation(view : View){
        val bounceAnimation = AnimationUtils.loadAnimation(view.context, R.anim.bounce)
        view.startAnimation(bounceAnimation)
    }

    fun setSlideAnimation(view : View){
        val animationDrawable = AnimationUtils.loadAnimation(view.context, R.anim.slide_down)
        view.startAnimation(animationDrawable)
    }

    override fun onStart() {
        super.onStart()
        Log.d("MainActivity", "onStart...")
        InkyPenAPI.loadState(this)
        // The trailing lambda is the offline callback; the first argument is the online one.
        checkOnline(
            { setOnlineMode() }
        ) { setOfflineMOde() }
    }

    override fun onResume() {
        super.onResume()
        InkyPenAPI.loadState(this)
    }

    override fun onStop() {
        // Removes the current fragment so a later onStart can place a fresh one after its own
        // online check.
        swapper.clear()
        super.onStop()
        Log.d("MainActivity", "onStop...")
    }

    /**
     * The empty override means calls to finish() leave this activity open.
     */
    override fun finish() {
        // Do nothing.
    }

    private fun handleLaunchFlags() {
        if (intent.hasExtra("DEBUG_ONLY")) {
            Picasso.get().setIndicatorsEnabled(true)
        }
        if (intent.hasExtra("ENABLE_DOWNLOAD")) {
            iEnableDownloads = true
        }
    }

    private fun setOnlineMode() {
        // Both callbacks go through runOnUiThread, so fragment and activity changes happen on the
        // main thread whatever thread LoginManager calls back on.
        LoginManager.checkAuthorized(this,
            onSignedIn = {
                runOnUiThread {
                    swapper.clear()
                    goToStore()
                }
            },
            onCannotAuthorize = {
                runOnUiThread {
                    swapper.set(StartOnlineFragment.newInstance())
                }
            }
        )
    }

    private fun goToStore() {
        startActivity(Intent(this, StoreActivity::class.java))
    }

    private fun setOfflineMOde() {
        Log.w("MainAcitivity", "User is offline!")
        swapper.set(OfflineFragment.newInstance())
    }

    private fun checkOnline(onlineCallBack: () -> Unit, offlineCallBack: () -> Unit) {
        NetworkChecker.checkSpeeds(this)
        // Builds a new client with 5-second connect, read and write timeouts, so an unreachable
        // server falls to offline mode within seconds; the enqueue wrapper also records
        // performance metrics for the call.
        FirebasePerfOkHttpClient.enqueue(OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
                .build()
            .newCall(RequestGen.get("/account")),
            object : Callback {
                // Any response counts as online, even an error status such as 401 or 500; closing
                // it frees the connection because the body is never read.
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    runOnUiThread { onlineCallBack() }
                }
                // Covers connection errors and timeouts alike, and both lead to offline mode.
                override fun onFailure(call: Call, e: IOException) {
                    println("Failed to login.\n$e")
                    runOnUiThread { offlineCallBack() }
                }
            }
        )
    }

    fun reLoad() {
        Log.d("MainActivity", "Recreate...")
        // Rebuilds the activity, which runs onCreate and onStart again and so repeats the online
        // check.
        recreate()
    }
}
