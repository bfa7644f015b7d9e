/*
 * Extension functions for Android activities. One shows a logged-out alert whose button opens the
 * login screen. Three register back-press callbacks that scroll to the top or open the store or
 * series screen. One hides the soft keyboard. Each back helper adds an always-enabled callback,
 * and the dispatcher runs only the most recently added enabled callback, so the last helper called
 * on an activity wins.
 */
package com.welvenor.readerapp.Utility.ActivityExtensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.welvenor.readerapp.LoginActivity
import com.welvenor.readerapp.SeriesViewActivity
import com.welvenor.readerapp.StoreActivity
import com.welvenor.readerapp.Utility.AlertGen

fun Activity.handleCannotLogin()
{
    // Posting to the UI thread lets this be called from network callback threads.
    this.runOnUiThread {
        AlertGen.forAction(this, "Logged Out.", "We could not automatically log you back in", "Go to Login") { _, _ ->
            this.runOnUiThread{
                this.startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }
}

fun AppCompatActivity.addScrollToTopOnBack(scrollView: ScrollView)
{
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            scrollView.fullScroll(ScrollView.FOCUS_UP)
        }
    }
    // The callback is added without a lifecycle owner, so it stays registered until removed. Being
    // always enabled, it replaces the default back action of finishing the activity.
    onBackPressedDispatcher.addCallback(callback)
}

fun AppCompatActivity.addGoToStoreOnBack()
{
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A qualified this is needed because plain this here is the callback object, not a
            // Context.
            val intent = Intent(this@addGoToStoreOnBack, StoreActivity::class.java)
            startActivity(intent)
        }
    }
    onBackPressedDispatcher.addCallback(callback)
}

fun AppCompatActivity.addGoToSeriesOnBack()
{
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val intent = Intent(this@addGoToSeriesOnBack, SeriesViewActivity::class.java)
            startActivity(intent)
        }
    }
    onBackPressedDispatcher.addCallback(callback)
}

fun AppCompatActivity.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Hiding needs the window token of a view attached to the window.
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
