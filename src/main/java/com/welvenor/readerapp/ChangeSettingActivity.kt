/*
 * Hosts a settings-change form and picks its fragment from the SETTING_TYPE intent extra.
 * "Password" shows the password fragment and "Email" shows the email fragment. Any other value, or
 * a missing extra, is logged and the activity finishes. Both fragments get the activity's
 * changeSettingsButton. The activity then sets that button's click listener to a placeholder
 * confirmation dialog, and the cancel link closes the screen.
 */
package com.welvenor.readerapp

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.Fragments.ChangeEmailFragment
import com.welvenor.readerapp.Fragments.ChangePasswordFragment
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.LoginManager

class ChangeSettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_change_setting)
    }

    /**
     * This runs on every onStart, so the fragment is placed again each time the activity comes
     * back to the foreground.
     */
    override fun onStart() {
        super.onStart()

        // Get setting type.
        when (intent.getStringExtra(SETTING_TYPE)) {
            "Password" -> {
                val button = findViewById<Button>(R.id.changeSettingsButton)
                addFragment(ChangePasswordFragment.newInstance(button))
            }
            "Email" -> {
                // The !! throws if no account info is loaded, so this screen expects a logged-in
                // user.
                val email = LoginManager.accountInfo!!.email
                val button = findViewById<Button>(R.id.changeSettingsButton)
                addFragment(ChangeEmailFragment.newInstance(email, button))
            }
            else -> {
                Log.e("ChangeSettingActivity", "Unrecognized setting: ${intent.getStringExtra(SETTING_TYPE)}")
                // finish() does not return early, so the click listeners below are still set up
                // before the activity closes.
                finish()
            }
        }

        findViewById<Button>(R.id.changeSettingsButton).setOnClickListener {
            AlertGen.confirm(this, "ToDO", "Change settings...")
        }
        findViewById<TextView>(R.id.cancelLinkView).setOnClickListener {
            finish()
        }
    }

    /**
     * replace() drops whatever fragment is already in fragHolderLayout, so repeated calls never
     * stack fragments. commit() is asynchronous, so the fragment is not attached yet when this
     * method returns.
     */
    fun addFragment(frag: Fragment) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.fragHolderLayout, frag)
        transaction.commit()
    }

    companion object {
        const val SETTING_TYPE = "SETTING_TYPE"
    }
}
