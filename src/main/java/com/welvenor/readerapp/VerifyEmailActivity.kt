/*
 * Shows a waiting screen until a new account's email is verified, then enables a continue button
 * that leads to StoreActivity. onCreate sets up the pending state and starts pollForResponse. That
 * method logs in with the intent's username and password and, on success, polls the account every
 * three seconds until it reports verified. Only then is the pending layout swapped for the done
 * layout. The resend link disables the continue button through ActivityLocker until the resend
 * request answers.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.welvenor.readerapp.Utility.ActivityLocker
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.LinkedTextBuilder
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueUiResponse
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.AccountResponse
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.IOException

class VerifyEmailActivity : AppCompatActivity() {
    private val client = OkHttpClient()
    /**
     * disableForAction and reEnable must be paired; the resend response handler calls reEnable on
     * both outcomes.
     */
    private val locker = ActivityLocker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        overridePendingTransition(R.anim.replace_anim, R.anim.replace_anim)
        setContentView(R.layout.activity_verifyemail)

        locker.viewsToDisable = (listOf(findViewById<TextView>(R.id.verifyYourEmailHeader)))

        findViewById<Button>(R.id.verifyEmailContinueButton).setOnClickListener {
            println("verifyEmailContinueButton clicked")
            startActivity(Intent(this, StoreActivity::class.java))
        }
        findViewById<Button>(R.id.verifyEmailContinueButton).isEnabled = false
        findViewById<ConstraintLayout>(R.id.verifyPendingLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.verifyDoneLayout).visibility = View.GONE
        LinkedTextBuilder.changeToLink(findViewById<TextView>(R.id.resendButton)) {
                locker.disableForAction(findViewById<Button>(R.id.verifyEmailContinueButton)) {
                requestResendEmailVerification()
            }
        }

        println("Text to format: " + findViewById<TextView>(R.id.verifyDescriptionText).text)
        // The layout text serves as a format pattern, so a %s in it becomes the email, or "???"
        // when no username extra was passed.
        findViewById<TextView>(R.id.verifyDescriptionText).text = String.format(findViewById<TextView>(R.id.verifyDescriptionText).text.toString(), getEmail())



        findViewById<TextView>(R.id.cancelWaitingView).setOnClickListener {
            startActivity(Intent(this, CreateAccountActivity::class.java))
        }

        pollForResponse()

        println("Loaded")
        locker.disableBackOnAction()
    }

    private fun getEmail() : String? {
        return if(intent.hasExtra("username")) {
            intent.getStringExtra("username")
        } else {
            "???"
        }
    }

    fun requestResendEmailVerification() {
        client.enqueueUiResponse(this, RequestGen.postWithParams("/account/resendVerification", needsAuth = true)) { call, response ->
            println("....1")
            if (response.code == 200) {
                println("....2")

                AlertGen.confirm(
                    this,
                    "Sent",
                    "Verification email re-sent to " + intent.getStringExtra("username")
                )
            } else {
                println("Unknown erro : " + response.code + "\n Body: " + response.body?.string())
                AlertGen.unkownError(this, response.code)

            }
            locker.reEnable()
        }
    }

    private fun pollForResponse() {
        val username = intent.getStringExtra("username")
        val password = intent.getStringExtra("password")
        // If either credential is missing, no login happens and the screen stays pending with the
        // continue button disabled.
        if (username != null && password != null) {
            LoginManager.login(
                this@VerifyEmailActivity,
                username,
                password, {
                // Wait until the account is verified, then show the done state
                pollEmailRegistered()
                // Reached only after pollEmailRegistered returns, meaning a verified response
                // arrived or the activity was destroyed. The view changes are posted with
                // runOnUiThread.
                runOnUiThread {
                    findViewById<Button>(R.id.verifyEmailContinueButton).isEnabled = true
                    findViewById<ConstraintLayout>(R.id.verifyPendingLayout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.verifyDoneLayout).visibility = View.VISIBLE
                }
            }, { errorCode: Int ->
                println("Login failed after sign up!")
                AlertGen.unkownError(this, errorCode)
            }, { call: Call?, ex: IOException ->
                    println("Login failed for unknown reason after sign up!\n" + ex)
                AlertGen.unkownError(this, ex)
            })
        }
    }

    /**
     * Blocks the calling thread and sleeps three seconds before each check, so verification is
     * noticed no sooner than three seconds after login.
     */
    private fun pollEmailRegistered() {
        var currentResponse: AccountResponse? = null
        // A null response, or a verified value other than true, keeps looping; destroying the
        // activity also ends the loop.
        while(currentResponse?.verified != true && !isDestroyed) {
            Thread.sleep(3000)
            LoginManager.checkAuthorized(this, {
                // A synchronous call whose parsed result the loop condition reads next. The empty
                // failure lambda leaves currentResponse unchanged, so the loop simply retries.
                val response = client.newCall(AccountResponse.request).execute()
                currentResponse = AccountResponse.parse(response.body!!.string())
            }, {

            })
        }
    }
}
