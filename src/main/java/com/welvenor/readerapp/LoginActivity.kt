/*
 * Runs the sign-in screen. The email and password fields are validated as the user types, and the
 * sign-in button stays disabled while either is invalid. Tapping sign-in locks the listed views
 * through the shared locker and passes the typed credentials to LoginManager. Its accept callback
 * logs an analytics event, opens the store and unlocks the views; its refuse callback logs the
 * response code and shows an error dialog. The other links skip to the store, open password
 * recovery with the typed email, or start an age check whose answer comes back through
 * onAgeCheckDone.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.welvenor.readerapp.Fragments.AgeCheckFragment
import com.welvenor.readerapp.Fragments.SignInErrorFragment
import com.welvenor.readerapp.Interfaces.RequiresAgeCheck
import com.welvenor.readerapp.Utility.ActivityLocker
import com.welvenor.readerapp.Utility.EditTextExtensions.initKeyboardHiding
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.ReEnableOnFail
import com.welvenor.readerapp.Utility.TextFieldValidator

import androidx.appcompat.app.AppCompatActivity

const val EXTRA_MESSAGE = "com.inkypen.idw.MESSAGE"

class LoginActivity : AppCompatActivity(), ReEnableOnFail, RequiresAgeCheck {
    var ageVerified = false

    /**
     * Declared as an override, so interface code that works with this activity reaches the same
     * locker that guards the sign-in button below.
     */
    override val locker: ActivityLocker = ActivityLocker(this)

    /**
     * Assigned in onCreate, so trackLoginAnalytics must not run before onCreate, or the lateinit
     * access throws.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Built when the activity is constructed, but it has no fields to check until onCreate
     * registers them.
     */
    private val validator = TextFieldValidator(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        supportActionBar?.hide()
        setContentView(R.layout.activity_login)

        // Every input and link is locked together, so a second tap or a jump to another screen
        // can't start while a login request is in flight.
        locker.viewsToDisable = (
            listOf(
                findViewById<TextView>(R.id.forgotPasswordView),
                findViewById<EditText>(R.id.loginPassword),
                findViewById<TextInputLayout>(R.id.etPassword),
                findViewById<EditText>(R.id.loginEmail),
                findViewById<Button>(R.id.signInButton),
                findViewById<TextView>(R.id.createAcctView),
                findViewById<TextView>(R.id.laterView)
            )
        )

        val loginButton = findViewById<Button>(R.id.signInButton)
        loginButton.setOnClickListener {
            // The views are locked before login() sends the request, so repeated taps on the
            // button can't send duplicate logins.
            locker.disableForAction(loginButton) {
                login()
            }
        }
        // Each extra fills its field only when present; otherwise the field keeps its layout text.
        if (intent.hasExtra("username")) {
            findViewById<EditText>(R.id.loginEmail).setText(intent.getStringExtra("username"))
        }
        if (intent.hasExtra("password")) {
            findViewById<EditText>(R.id.loginPassword).setText(intent.getStringExtra("password"))
        }
        findViewById<TextView>(R.id.laterView).apply {
            setOnClickListener { startActivity(Intent(this@LoginActivity, StoreActivity::class.java)) }
        }
        findViewById<TextView>(R.id.createAcctView).apply {
            setOnClickListener { verifyAge() }
        }
        findViewById<TextView>(R.id.forgotPasswordView).apply {
            setOnClickListener { goToForgotPassWord() }
        }
        validator.addEmailField(findViewById<EditText>(R.id.loginEmail), findViewById<TextView>(R.id.emailErrorTextView))
        validator.addPasswordField(findViewById<EditText>(R.id.loginPassword), findViewById<TextView>(R.id.pwdErrorTextView))
        validator.addViewToDisableIfInvalid(findViewById<Button>(R.id.signInButton))
        // Validates once straight away, so prefilled text from the extras enables or disables the
        // sign-in button before the user types anything.
        validator.forceValidate()

        findViewById<EditText>(R.id.loginEmail).initKeyboardHiding(this)
        findViewById<EditText>(R.id.loginPassword).initKeyboardHiding(this)

        locker.disableBackOnAction()
    }

    private fun login() {
        // Reports a fixed "200" as the code and unlocks the views after starting the store, so the
        // form is usable when the user comes back here.
        val success = {
            trackLoginAnalytics("true", "200")

            //Go to Store
            val intent = Intent(this, StoreActivity::class.java).apply {
                putExtra(EXTRA_MESSAGE, "This is a test message!")
            }
            startActivity(intent)
            locker.reEnable()
        }
        // Receives the server's response code; a refusal with code 401, for example, is logged as
        // success "false" with value "401" before the error dialog opens.
        val error = { code: Int ->
            Log.w("LoginActivity", "Problem signing in. Response code: $code")
            trackLoginAnalytics("false", code.toString())
            signInError()
        }

        LoginManager.loginFromUi(this,
            username = findViewById<EditText>(R.id.loginEmail).text.toString(),
            password = findViewById<EditText>(R.id.loginPassword).text.toString(),
            loginAccepted = success,
            loginRefused = error
        )
    }

    /**
     * Both values go in as strings under the keys "success" and "value" of one "login" event.
     */
    private fun trackLoginAnalytics(success: String, responseCode:String) {
        val bundle = Bundle()
        bundle.putString("success", success)
        bundle.putString("value", responseCode)
        firebaseAnalytics.logEvent("login", bundle)

    }

    fun goToForgotPassWord(){
        println("Forgot password")

        //Go forgot password page
        val intent = Intent(this, ForgotPasswordActivity::class.java)
        // Sends whatever is typed, including an empty string, so the recovery screen can prefill
        // it.
        intent.putExtra("email", findViewById<EditText>(R.id.loginEmail).text.toString())
        startActivity(intent)
    }

    override fun onAgeCheckDone(isOldEnough: Boolean) {
        // A false result does nothing, so the user stays on the sign-in screen.
        if (isOldEnough) {
            Log.i("LoginActivity", "User old enough $isOldEnough")
            val intent = Intent(this, CreateAccountActivity::class.java)
            startActivity(intent)
        }
    }

    fun verifyAge() = AgeCheckFragment(false)
        .apply{
            // Back press and outside taps can't dismiss the check, so it only closes through its
            // own controls, which report to onAgeCheckDone.
            isCancelable = false
        }
        .show(supportFragmentManager, "ageCheck")

    fun signInError() = SignInErrorFragment()
        .apply{
            isCancelable = true
        }
        .showNow(supportFragmentManager, "signInError")
}
