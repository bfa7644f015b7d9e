/*
 * Shows the account screen. Its frame holds the signed-in or signed-out fragment, chosen by a
 * login check that runs each time the screen starts. The stored API state is reloaded before that
 * check.
 */
package com.welvenor.readerapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welvenor.readerapp.Fragments.AccountSignedInFragment
import com.welvenor.readerapp.Fragments.AccountSignedOutFragment
import com.welvenor.readerapp.Utility.FragmentSwapper
import com.welvenor.readerapp.Utility.LoginManager

class AccountActivity : AppCompatActivity() {
    /**
     * Built when the activity is constructed, but only used after setContentView has added the
     * frame it fills.
     */
    private val fragSwapper = FragmentSwapper(this, R.id.accountFrameLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_account)
    }

    override fun onStart() {
        super.onStart()
        InkyPenAPI.loadState(this)
        setForLoginStatus {}
    }

    /**
     * Shows the signed-in or the signed-out view, then calls [onDone].
     */
    fun setForLoginStatus(onDone: () -> Unit) {
        // Both outcomes post to the UI thread, so the fragment swap and the callback happen there
        // whichever thread the check answers on.
        LoginManager.checkAuthorized(this,
            { runOnUiThread { fragSwapper.set(AccountSignedInFragment()); onDone() } },
            { runOnUiThread { fragSwapper.set(AccountSignedOutFragment()); onDone() } })
    }
}
