/*
 * Shows the signed-out account screen. Sign-in opens LoginActivity directly, while account
 * creation is gated by an age check. verifyAge shows AgeCheckFragment as a non-cancelable dialog
 * that targets this fragment with request code 1. The dialog reports back through onActivityResult
 * with an "ageVerified" boolean extra. Depending on that extra, this fragment then opens
 * CreateAccountActivity or shows an error alert. ageVerified keeps the last reported result.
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
import com.welvenor.readerapp.Utility.AlertGen

class AccountSignedOutFragment : Fragment() {
    var ageVerified: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val myView = inflater!!.inflate(R.layout.fragment_accountsignedout, container, false)
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.createButton).setOnClickListener {
            verifyAge()
        }

        requireView().findViewById<TextView>(R.id.signInButton).setOnClickListener{
            startActivity(Intent(activity, LoginActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // AgeCheckFragment always sends an Intent with this extra, so tempData is non-null on that
        // path. Request and result codes are not looked at.
        var tempData = data?.getBooleanExtra("ageVerified", false)
        Log.i("AgeCheck", tempData.toString())
        if(tempData!!){
            ageVerified = true
        }
        else if(!tempData){
            ageVerified = false
        }
        // true opens account creation, and false shows a generic error rather than an age message.
        if (ageVerified){
            startActivity(Intent(activity, CreateAccountActivity::class.java))
        }
        else if(!ageVerified){
            // The alert needs an attached activity; when detached, a failed check shows nothing.
            if (activity!= null){
                AlertGen.confirm(activity!!, "Error!",
                    "Your signup couldn't be processed at this time. Please try again later.")
            }
        }

    }

    fun verifyAge() {
        // Passing true makes the dialog report to its target fragment instead of casting the host
        // activity to RequiresAgeCheck.
        val ageCheck = AgeCheckFragment(true)
        // Non-cancelable, so the dialog closes only through its confirm button, which always
        // produces a result here.
        ageCheck.isCancelable = false
        ageCheck.setTargetFragment(this, 1)
        // With no attached activity there is no manager, so nothing is shown.
        val fm = activity?.supportFragmentManager
        if (fm != null) {
            ageCheck.show(fm, "ageCheck")
        }


    }

}
