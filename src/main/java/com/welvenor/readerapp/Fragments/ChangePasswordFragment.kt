/*
 * lets the user change the password using an old-password field, a new-password field and a change
 * button owned by the host activity. onStart sets up a TextFieldValidator that requires some old
 * password and a new one passing the password rules. The validator also gets the button as the
 * view to disable while the fields are invalid. A click verifies the old password with
 * LoginManager, and only then sets the new one, with failures shown as alerts on the UI thread.
 */
package com.welvenor.readerapp.Fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.R
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.TextFieldValidator

class ChangePasswordFragment(private val changeButton: View? = null) : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onStart() {
        super.onStart()

        // a fragment that the system recreates has no button: the activity puts a new one in its place
        if (activity != null && changeButton != null) {
            val validator = TextFieldValidator(activity!!)
            // forbidding the empty string makes this a must-not-be-empty check, while the old
            // password's correctness is left to LoginManager
            validator.addCannotBeField(requireView().findViewById(R.id.oldPassword), requireView().findViewById(R.id.oldPasswordErrorTextView), "", "Please enter your existing password")
            validator.addPasswordField(requireView().findViewById(R.id.newPassword), requireView().findViewById(R.id.newPasswordErrorTextView))
            validator.addViewToDisableIfInvalid(changeButton)

            changeButton.setOnClickListener {
                handlePasswordChangeAttempt(activity!!.applicationContext)
            }

            // with the old-password field empty at start, this first check leaves the button
            // disabled
            validator.forceValidate()
        }
    }

    private fun handlePasswordChangeAttempt(context: Context) {
        // the new password is not compared with the old one here, so reusing it is left to
        // LoginManager
        val oldPassword = requireView().findViewById<EditText>(R.id.oldPassword).text.toString()
        val newPassword = requireView().findViewById<EditText>(R.id.newPassword).text.toString()

        // changePassword runs only from the success callback, after the old password is confirmed
        LoginManager.checkPasswordIsCorrect(
            context,
            oldPassword,
            { changePassword(context, newPassword) },
            { reason -> rejectChange(reason) },
            { _, ex -> Log.e("ChangePasswordFragment", "", ex)
                activity?.runOnUiThread { AlertGen.unkownError(context, ex) }
            }
        )
    }

    private fun changePassword(context: Context, newPassword: String) {
        LoginManager.setNewPassword(
            context,
            newPassword,
            { activity?.let { it.runOnUiThread {
                AlertGen.confirm(it, "Password changed.", "Your new password has been set.", "OK") { _, _ -> it.finish() }
            } } },
            { _, reason ->  rejectChange(reason ?: "") },
            { _, ex -> Log.e("ChangePasswordFragment", "", ex)
                activity?.runOnUiThread { AlertGen.unkownError(context, ex) }
            }
        )
    }

    /**
     * shown on the UI thread, and skipped if the fragment has already lost its activity
     */
    private fun rejectChange(reason: String) {
        activity?.let { it.runOnUiThread { AlertGen.confirm(it, "Could not change password", reason, "OK") } }
    }

    companion object {
        @JvmStatic
        fun newInstance(changeButton: View) : ChangePasswordFragment {
            return ChangePasswordFragment(changeButton).apply {
                // no data is needed in the arguments, and the button passed to the constructor is
                // not restored on recreation
                arguments = Bundle()
            }
        }
    }
}
