/*
 * Shows a one-time welcome message with an OK button, and remembers its dismissal in private
 * SharedPreferences. On view creation the stored flag decides whether the message layout is
 * hidden. Tapping OK hides it and saves the flag as true, so later views of this fragment start
 * with it hidden.
 */
package com.welvenor.readerapp.Fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.welvenor.readerapp.R

class NewAppNotificationFragment : Fragment(){

    /**
     * Filled from storage in onViewCreated; only that call reads it.
     */
    var messageShown:Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.new_app_message_fragment, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageShown =  getTutorialState()
        if (messageShown){requireView().findViewById<LinearLayout>(R.id.messageLayout).visibility = View.GONE}
        requireView().findViewById<TextView>(R.id.messageOKBtn).setOnClickListener(View.OnClickListener {
            requireView().findViewById<LinearLayout>(R.id.messageLayout).visibility = View.GONE
            setTutorialState(true)
        })

        // FROM_HTML_MODE_COMPACT turns the b tags into bold spans, so the account-creation
        // instruction shows in bold.
        val htmlString: Spanned = HtmlCompat.fromHtml(
            "Welcome to the new IDW app! If you're a returning user, " +
                    "you need to <b>create a new IDW account with the same email used in the Legacy IDW app</b> to keep reading your comics.",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        requireView().findViewById<TextView>(R.id.messageText).setText(htmlString);
    }

    /**
     * The safe calls make this a no-op when the fragment has no activity. commit writes
     * synchronously, so the saved flag is on disk before this returns.
     */
    fun setTutorialState(done:Boolean){
        var tutorialInfo:SharedPreferences? = activity?.getSharedPreferences("com.welvenor.androidApp.tutorial", AppCompatActivity.MODE_PRIVATE);
        var tutorialEditor:SharedPreferences.Editor? = tutorialInfo?.edit()
        tutorialEditor?.putBoolean("NEWAPP_COMPLETE",done);
        tutorialEditor?.commit()
        Log.i("READER","Saving NewApp message State: " + done)
    }

    /**
     * Returns false both when the key has never been written and when there is no activity, so the
     * message shows in either case.
     */
    fun getTutorialState():Boolean {
        var tutorialInfo:SharedPreferences? = activity?.getSharedPreferences("com.welvenor.androidApp.tutorial", AppCompatActivity.MODE_PRIVATE);
        var ret:Boolean? = tutorialInfo?.getBoolean("NEWAPP_COMPLETE",false)
        Log.i("READER","NewApp Message Shown: " + ret)
        return ret ?: false;
    }
}
