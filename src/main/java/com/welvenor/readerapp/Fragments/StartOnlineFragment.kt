/*
 * Landing screen for signed-out users that routes to the store, the login screen or account
 * creation. Account creation is gated by an age check: verifyAge shows AgeCheckFragment with this
 * fragment as its target, and the answer comes back through onActivityResult. That handler sets
 * ageVerified and then either opens CreateAccountActivity or shows an error alert.
 */
package com.welvenor.readerapp.Fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.CreateAccountActivity
import com.welvenor.readerapp.LoginActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.StoreActivity
import com.welvenor.readerapp.Utility.AlertGen

/**
 * A simple [Fragment] subclass.
 * Use the [StartOnlineFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class StartOnlineFragment : Fragment() {
    /**
     * Holds the outcome of the last age-check result received in onActivityResult.
     */
    var ageVerified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_start_online, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupLoggedOutOptions()
    }

    private fun setupLoggedOutOptions() {
        // "Later" skips signing in and goes straight to the store.
        requireView().findViewById<TextView>(R.id.laterView).setOnClickListener {
            startActivity(Intent(activity, StoreActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.signInView).setOnClickListener {
            startActivity(Intent(activity, LoginActivity::class.java))
        }
        requireView().findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            verifyAge()
        }
    }

    /**
     * Receives the reply from the age-check dialog started in verifyAge with request code 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null when no data intent comes back; a missing extra reads as false.
        val verified = data?.getBooleanExtra("ageVerified", false)
        Log.i("AgeCheck", verified.toString())
        if (verified!!) {
            ageVerified = true
        } else if (!verified) {
            ageVerified = false
        }
        // A verified user moves on to account creation; otherwise a generic signup error is shown
        // through AlertGen, but only while the fragment is attached to an activity.
        if (ageVerified) {
            startActivity(Intent(activity, CreateAccountActivity::class.java))
        } else if (!ageVerified) {
            activity?.apply {
                AlertGen.confirm(this, "Error!", "Your signup couldn't be processed at this time. Please try again later.")
            }
        }
    }

    fun verifyAge() {
        // Check and verify the age of the user.
        val ageCheckFragment = AgeCheckFragment(true)
        // The dialog cannot be dismissed by the back button or an outside tap, so it ends only
        // through its own controls.
        ageCheckFragment.isCancelable = false
        // Registers this fragment as the target with request code 1, which is how onActivityResult
        // here receives the dialog's result.
        ageCheckFragment.setTargetFragment(this, 1)
        // The dialog is shown only while the fragment is attached to an activity; otherwise
        // nothing happens.
        activity?.supportFragmentManager?.let {
            ageCheckFragment.show(it, "ageCheck")
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment StartOnlineFragment.
         */
        @JvmStatic
        fun newInstance() =
            StartOnlineFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
