/*
 * Lets a user ask for a password reset by email. The email field is filled from the launching
 * intent, validated, and tapping the reset button locks the listed views while the email is POSTed
 * to the forgot-password endpoint. A 200 reply shows a confirmation whose button closes the
 * screen. Any other code is logged, shows a generic error and unlocks the views.
 */
package com.welvenor.readerapp

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welvenor.readerapp.Utility.ActivityLocker
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.ReEnableOnFail
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueUiResponse
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.Utility.TextFieldValidator
import okhttp3.OkHttpClient

class ForgotPasswordActivity : AppCompatActivity(), ReEnableOnFail {
    private val client = OkHttpClient()
    private val validator = TextFieldValidator(this)
    private val loginEmail by lazy { findViewById<EditText>(R.id.loginEmail) }
    private val pwdResetButton by lazy { findViewById<Button>(R.id.pwdResetButton) }
    private val cancelView by lazy { findViewById<TextView>(R.id.cancelView) }
    private val emailErrorView by lazy { findViewById<TextView>(R.id.emailErrorView) }

    override val locker = ActivityLocker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide ActionBar
        supportActionBar?.hide()

        setContentView(R.layout.activity_forgotpassword)

        // This must come after setContentView, because the lazy views call findViewById on the
        // inflated layout. These are the views locked while a request runs.
        locker.viewsToDisable = (listOf(loginEmail, pwdResetButton, cancelView))

        // Pre-enter email
        if (intent.hasExtra("email")) {
            // The field stays empty when no "email" extra was passed.
            loginEmail.setText(intent.getStringExtra("email"))
        }

        // Register onClick callback for the reset button
        pwdResetButton.setOnClickListener { locker.disableForAction(pwdResetButton, this::requestForgotPassword) }

        // Back to login screen
        cancelView.setOnClickListener { finish() }

        // Setup field & button validation
        validator.addEmailField(loginEmail, emailErrorView)
        validator.addViewToDisableIfInvalid(pwdResetButton)
        validator.forceValidate()

        locker.disableBackOnAction()

    }

    fun requestForgotPassword() {
        // Construct HTTP Request
        val request = RequestGen
                .postWithParams("/account/forgotPassword/", RequestGen.Param("email", loginEmail.text.toString()))

        // Enqueue Request
        client.enqueueUiResponse(this, request) { _, response ->
            if (response.code == 200) {
                // The views stay locked on success, because the dialog's callback finishes the
                // activity.
                AlertGen.confirm(this, getString(R.string.passwordResetTitle), getString(R.string.passwordResetText)) { _, _ -> finish() }
            } else {
                Log.e("ForgotPasswordActivity", "Failed Password reset request:  ${response.code}\n${response.body?.toString()}")
                AlertGen.unkownError(this, response.code)

                // Only the failure path unlocks, so the user can correct the email and retry.
                locker.reEnable()
            }
        }
    }
}
