/*
 * lets the user replace the account email: the layout has a new-email field prefilled with the
 * current address and a password field, and the change button belongs to the host activity and is
 * passed in. onStart wires the fields into a TextFieldValidator and registers the button as the
 * view to disable while they are invalid. A click first checks the password through LoginManager,
 * and only its success callback asks LoginManager to set the new email. Rejections and errors
 * become alerts posted to the UI thread, and on success the alert's OK finishes the activity.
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

private const val ARG_EMAIL = "email"

class ChangeEmailFragment(private val changeButton: View? = null) : Fragment() {
    /**
     * current address from the arguments, set in onCreate; it stays null when no arguments were
     * given
     */
    private var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            email = it.getString(ARG_EMAIL)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_email, container, false)
    }

    override fun onStart() {
        super.onStart()

        // a fragment that the system recreates has no button: the activity puts a new one in its place
        if (activity != null && changeButton != null) {
            val validator = TextFieldValidator(activity!!)
            validator.addEmailField(requireView().findViewById(R.id.emailEditText), requireView().findViewById(R.id.emailErrorTextView))
            // the new address must differ from the current one, so leaving the prefilled value
            // unchanged is rejected
            validator.addCannotBeField(requireView().findViewById(R.id.emailEditText), requireView().findViewById(R.id.emailErrorTextView), email, "Please select a new email address")
            validator.addPasswordField(requireView().findViewById(R.id.loginPassword), requireView().findViewById(R.id.passwordErrorTextView))
            validator.addViewToDisableIfInvalid(changeButton)

            changeButton.setOnClickListener {
                handleEmailChangeAttempt(activity!!.applicationContext)
            }

            // the prefill happens before forceValidate, so the first check sees the current
            // address and the button starts out disabled by the rule above
            requireView().findViewById<EditText>(R.id.emailEditText).setText(email)
            validator.forceValidate()
        }
    }

    private fun handleEmailChangeAttempt(context: Context) {
        // both fields are read at click time, and this email is captured for changeEmail once the
        // password check passes
        val email = requireView().findViewById<EditText>(R.id.emailEditText).text.toString()
        val password = requireView().findViewById<EditText>(R.id.loginPassword).text.toString()

        // two steps in order: the email is never sent unless the password callback reports success
        LoginManager.checkPasswordIsCorrect(
            context,
            password,
            { changeEmail(context, email) },
            { reason -> rejectChange(reason) },
            { _, ex -> Log.e("ChangeEmailFragment", "", ex)
                      // alerts are posted with runOnUiThread, and activity?. drops them when the
                      // fragment is no longer attached
                      activity?.runOnUiThread { AlertGen.unkownError(context, ex) }
            }
        )
    }

    private fun changeEmail(context: Context, newEmail: String) {
        LoginManager.setNewEmail(
            context,
            newEmail,
            { activity?.let { it.runOnUiThread {
                // pressing OK finishes the whole host activity, not just this fragment
                AlertGen.confirm(it, "Email changed.", "Your new email address has been set.", "OK") { _, _ -> it.finish() }
            } } },
            { _, reason -> rejectChange(reason ?: "") },
            { _, ex -> Log.e("ChangeEmailFragment", "", ex)
                activity?.runOnUiThread { AlertGen.unkownError(context, ex) }
            }
        )
    }

    private fun rejectChange(reason: String) {
        activity?.let { it.runOnUiThread { AlertGen.confirm(it, "Could not change email", reason, "OK") } }
    }

    companion object {
        @JvmStatic
        fun newInstance(email: String, changeButton: View) : ChangeEmailFragment {
            return ChangeEmailFragment(changeButton).apply {
                arguments = Bundle().apply {
                    putString(ARG_EMAIL, email)
                }
            }
        }
    }
}
