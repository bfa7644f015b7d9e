/*
 * Locks an activity's UI while one action runs. disableForAction disables the triggering button
 * and the views in viewsToDisable, turns on a back-press interceptor, runs the action and starts a
 * timeout coroutine. reEnable cancels that coroutine and restores everything. If reEnable is not
 * called within TIMEOUT, the coroutine restores the UI itself. buttonToDisableOnWait marks a lock
 * in progress, and reEnableStack holds only the views this class disabled. Back presses are
 * blocked only if disableBackOnAction has registered the callback with the dispatcher.
 */
package com.welvenor.readerapp.Utility

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Stack
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActivityLocker (val activity : AppCompatActivity)  {
    /**
     * Non-null while a lock is active; disableForAction refuses to start a second lock until
     * forceReEnable clears it.
     */
    private var buttonToDisableOnWait : TextView? = null
    /**
     * Holds only views that were enabled at lock time, so views that were already disabled stay
     * disabled after unlocking.
     */
    private val reEnableStack = Stack<View>()
    /**
     * Views to lock together with the button; assign before calling disableForAction.
     */
    var viewsToDisable = listOf<View>()



    /**
     * Timeout coroutine for the current lock; a completed job means the timeout has already
     * unlocked the UI.
     */
    private var job: Job? = null


    fun disableForAction(buttonOrTextView : TextView, action : () -> Unit){
        Log.d("ActivityLocker", reEnableStack.size.toString()+" views disabled")

        // Only one lock at a time: a second call while a button is held is logged and ignored, and
        // its action never runs.
        if(buttonToDisableOnWait != null) {
            Log.e("ActivityLocker", "Only disable for one action at a time please! re-enable the old action first!")
            return
        }

        // Safety net: unlock the UI ourselves if reEnable() is not called within TIMEOUT
        job = activity.lifecycleScope.launch(block = {
            Log.d("ActivityLocker", "before delay")
            delay(TIMEOUT)
            Log.e("ActivityLocker", "UI has not been re-enabled after ${timeOutInSesconds} seconds. Re-enabling it manually and throwing an error")
            activity.runOnUiThread{forceReEnable()}
        })

        // Blocks back presses during the action, but only once disableBackOnAction has registered
        // the callback.
        callback.isEnabled = true

        buttonToDisableOnWait = buttonOrTextView
        buttonOrTextView.isEnabled = false
        for (view in viewsToDisable){
            // The button is restored through its own field, so pushing it here would re-enable it
            // twice.
            if(view != buttonOrTextView)
                disableAndAddReEnableLater(view)
        }

        // The action runs after everything is disabled, and the caller must call reEnable when its
        // work finishes.
        action()
        Log.d("ActivityLocker", reEnableStack.size.toString()+" views disabled")

    }


    private fun disableAndAddReEnableLater(view: View){
        if(view.isEnabled){
            view.isEnabled = false
            reEnableStack.push(view)
        }


    }

    fun reEnable(){
        Log.d("ActivityLocker", "Re-enable "+reEnableStack.size + " views")
        if(job == null){
            Log.e("ActivityLocker", "Tried to re-enable buttons when not enabled.")
            return
        }
        // The timeout job completes after it posts forceReEnable, so restoring again here would
        // hit a null button.
        if(job!!.isCompleted){
            Log.e("ActivityLocker", "Operation must have timed out. UI already unlocked by canceller!")
            return
        }
        // Cancelling first stops the pending timeout from unlocking a later lock.
        job!!.cancel()

        forceReEnable()
    }

    private fun forceReEnable(){
        buttonToDisableOnWait!!.isEnabled = true
        buttonToDisableOnWait = null

        // Popping restores the views in reverse order of disabling.
        while(!reEnableStack.isEmpty()){
            reEnableStack.pop().isEnabled = true
        }
        callback.isEnabled = false


    }

    /**
     * Registers the callback in a disabled state; after that, each lock only toggles its enabled
     * flag.
     */
    fun disableBackOnAction(){
        callback.isEnabled = false
        activity.onBackPressedDispatcher.addCallback(callback)
    }

    /**
     * While enabled, it consumes back presses and only logs them, so the activity stays open
     * during an action.
     */
    val callback = object : OnBackPressedCallback(
        true // default to enabled
    ) {
        override fun handleOnBackPressed() {
            Log.d("ActivityLocker", "Disabled back button functionality. Preventing requested back action.")
        }
    }


    companion object {
        /**
         * Timeout in milliseconds; 10_000 / 1000 gives timeOutInSesconds = 10 for the log message.
         */
        val TIMEOUT  = 10_000L
        val timeOutInSesconds : Int
            get() = (TIMEOUT / 1000L).toInt()

    }
}
