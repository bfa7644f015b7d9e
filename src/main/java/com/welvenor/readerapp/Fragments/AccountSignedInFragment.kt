/*
 * Shows the signed-in account screen: the current email, a sign-out button, and buttons that open
 * the settings-change activity. All setup happens in onViewCreated, which first builds an
 * ActivityLocker over the host activity and then wires the buttons. Sign-out runs inside the
 * locker: it logs out, reloads InkyPenAPI state, and asks the host AccountActivity to switch
 * views. The locker is re-enabled only from that activity's callback. The host must be an
 * AccountActivity, which is also an AppCompatActivity, or the casts fail.
 */
package com.welvenor.readerapp.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.welvenor.readerapp.AccountActivity
import com.welvenor.readerapp.ChangeSettingActivity
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.R
import com.welvenor.readerapp.Utility.ActivityLocker
import com.welvenor.readerapp.Utility.LoginManager

import okhttp3.OkHttpClient

class AccountSignedInFragment : Fragment() {
    private val client = OkHttpClient()
    var locker : ActivityLocker? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val myView = inflater!!.inflate(R.layout.fragement_accountsignedin, container, false)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here, before any listener is set, because the click handler uses it with !!.
        locker = ActivityLocker(activity as AppCompatActivity)

        requireView().findViewById<Button>(R.id.signOutButton).setOnClickListener {
            // The sign-out button is handed to the locker for the whole action, so controls stay
            // locked until setForLoginStatus calls its callback and reEnable runs.
            locker!!.disableForAction(requireView().findViewById<Button>(R.id.signOutButton)){
                LoginManager.logout(activity!!.baseContext)
                // Runs after logout, so whatever InkyPenAPI loads from the context is read after
                // the login change.
                InkyPenAPI.loadState(view.context)
                (activity as AccountActivity).setForLoginStatus{
                    locker!!.reEnable()
                }
                println("signed out")
            }
        }

        requireView().findViewById<TextView>(R.id.changeEmailButton).setOnClickListener{
            // The string becomes the "SETTING_TYPE" extra that ChangeSettingActivity receives.
            gotoChangeSetting("Email")
        }

        requireView().findViewById<TextView>(R.id.changePasswordButton).setOnClickListener{
            gotoChangeSetting("Password")

        }
        // Read once when the view is created, so it is not refreshed while this view stays alive.
        requireView().findViewById<TextView>(R.id.emailLabel).setText(InkyPenAPI.EMAIL)

        locker!!.disableBackOnAction()
    }

    /**
     * Does nothing when the fragment is detached and activity is null. Otherwise the type, for
     * example "Password", goes in the intent's "SETTING_TYPE" extra.
     */
    private fun gotoChangeSetting(type: String){
        if (activity != null) {
            val intent = Intent(activity, ChangeSettingActivity::class.java)
            intent.putExtra("SETTING_TYPE", type)
            activity!!.startActivity(intent)
        }
    }

}
