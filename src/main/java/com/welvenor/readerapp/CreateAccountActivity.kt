/*
 * Runs the sign-up screen: it collects an email and password, checks them locally, and sends a
 * sign-up request through an OkHttp client. A tap on continue goes through the locker, which runs
 * registerAccount. The response callback then either opens email verification with the credentials
 * or turns the server's body text into an alert or an inline field error, and finally calls
 * locker.reEnable. While the password is edited, a checklist rendered from HTML strikes through
 * each rule that is met and becomes a praise line once all three hold. Other taps open the store,
 * login, privacy and terms screens.
 */
package com.welvenor.readerapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.welvenor.readerapp.Utility.ActivityLocker
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.EditTextExtensions.initKeyboardHiding
import com.welvenor.readerapp.Utility.LinkedTextBuilder
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueUiResponse
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.ReEnableOnFail
import com.welvenor.readerapp.Utility.TextFieldValidator
import com.welvenor.readerapp.models.LoginData
import okhttp3.OkHttpClient
import java.util.Locale

/**
 * Implements ReEnableOnFail by exposing its ActivityLocker as the overridden locker property.
 */
class CreateAccountActivity : AppCompatActivity(), ReEnableOnFail {

    /**
     * One client instance serves every sign-up request made from this screen.
     */
    private val client = OkHttpClient()
    private val validator = TextFieldValidator(this)
    override val locker = ActivityLocker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        overridePendingTransition(R.anim.replace_anim, R.anim.replace_anim)
        setContentView(R.layout.activity_createaccount)

        // Covers both text fields, the continue button and all three tappable text views, so the
        // whole form is locked together.
        locker.viewsToDisable = (listOf(findViewById<EditText>(R.id.registerEmailTextField),
            findViewById<EditText>(R.id.registerPasswordTextField),
            findViewById<Button>(R.id.registerContinueButton),
            findViewById<TextView>(R.id.laterView),
            findViewById<TextView>(R.id.signInView),
            findViewById<TextView>(R.id.privacyTnCTextView)))

        val continueBtn: Button = findViewById(R.id.registerContinueButton)
        val emailEditText: EditText = findViewById(R.id.registerEmailTextField)
            emailEditText.initKeyboardHiding(this)
        val passwordEditText: EditText = findViewById(R.id.registerPasswordTextField)
            passwordEditText.initKeyboardHiding(this)

        continueBtn.setOnClickListener {
            // registerAccount runs inside the locker's disableForAction, and the response callback
            // calls locker.reEnable once a reply is handled.
            locker.disableForAction(continueBtn) {registerAccount()}
        }

        val skipOnboardingBtn: TextView = findViewById(R.id.laterView)
        skipOnboardingBtn.setOnClickListener {
            val intent = Intent(this, StoreActivity::class.java)
            startActivity(intent)
        }

        val loginBtn: TextView = findViewById(R.id.signInView)
        loginBtn.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

        validator.addEmailField(findViewById(R.id.registerEmailTextField),findViewById(R.id.emailErrorTextView))
        validator.addPasswordField(findViewById(R.id.registerPasswordTextField),findViewById(R.id.passwordErrorTextView))
        validator.addViewToDisableIfInvalid(findViewById<Button>(R.id.registerContinueButton))
        // Validates right away instead of waiting for the first edit of either field.
        validator.forceValidate()
        addLinks()
        locker.disableBackOnAction()
        // With an empty password no rule is met, so the checklist starts with all three
        // requirements unstruck.
        passwordVerificationStringBuilder("") // initializes the password verification text
        val passwordTextField: EditText = findViewById(R.id.registerPasswordTextField)
        passwordTextField.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { // triggers every time the text in the box is changes
                // Rebuilds the checklist on every edit from the field's full current text, not
                // just the changed range.
                passwordVerificationStringBuilder(s.toString())
            }
        })

        val pwordVerificationLayout: FrameLayout = findViewById(R.id.passwordVerificationLayout)
        pwordVerificationLayout.visibility = View.INVISIBLE
        // The checklist shows only while the password field has focus; losing focus hides it and
        // dismisses the soft keyboard for that field.
        passwordTextField.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                pwordVerificationLayout.visibility = View.VISIBLE
            }
            else {
                pwordVerificationLayout.visibility = View.INVISIBLE
                hideKeyboard(passwordTextField)
            }
        }
    }

    private fun addLinks(){
        // The link phrases below are matched against the text view's current text, so they must
        // appear in that text exactly as written.
        val builder = LinkedTextBuilder(findViewById<TextView>(R.id.privacyTnCTextView).text.toString())
        builder.addLink("Privacy Policy") {
            runOnUiThread {
                startActivity(Intent(this, PrivacyActivity::class.java))
            }
        }
        builder.addLink("Terms and Conditions") {
            runOnUiThread {
                startActivity(Intent(this, TOSActivity::class.java))
            }
        }
        builder.bindToTextView(findViewById(R.id.privacyTnCTextView))
    }

    /**
     * Reads both fields at the moment of the tap; later edits do not affect a request already
     * sent.
     */
    fun registerAccount() {
        val loginData = LoginData(
            email = findViewById<EditText>(R.id.registerEmailTextField).text.toString(),
            password = findViewById<EditText>(R.id.registerPasswordTextField).text.toString()
        )

        client.enqueueUiResponse(this, loginData.createSignupRequest()) { _, response ->
            if (response.code == 200) {
                goToVerifyEmail(loginData)
            } else {
                // The body is read here just once, and the resulting string is what the failure
                // branches inspect.
                handleSignUpFailure(loginData, response.code, response.body?.string())
            }
            locker.reEnable()
        }
    }

    private fun handleSignUpFailure(userData: LoginData, responseCode: Int, responseBody: String?) {
        println("response body: $responseBody")
        println("Email: ${userData.email}")

        // Branches are tried in order, so a body that contains both "email" and the password
        // strength marker is shown as an email error. After the first branch, Kotlin smart-casts
        // responseBody to non-null.
        when {
            /// null or empty body
            responseBody.isNullOrEmpty() -> {
                AlertGen.unkownError(this, responseCode)
                println("Unknown error: Message body null")
                showEmailPasswordErrors()
            }
            /// account exists
            responseBody == "\"User exists\"" || responseBody.lowercase(Locale.getDefault()).contains("the user already exists.") -> {
                AlertGen.forAction(
                    this, "${userData.email} already in use",
                    "Use another email or sign in instead", "Sign in"
                ) { _, _ ->
                    println("ToDO: go to sign up page.")
                    // Passes the typed email and password on to LoginActivity under the keys
                    // "username" and "password".
                    goToSignUp(userData)
                }
                showEmailPasswordErrors()
            }
            /// invalid email
            responseBody.lowercase(Locale.getDefault()).contains("email") -> {
                // A suggestion body whose text begins "Did you mean to write" is shown verbatim
                // under the email field; any other email-related body gets a fixed message.
                if(responseBody.startsWith("Did you mean to write")){
                    println(responseBody)
                    showEmailPasswordErrors(email = responseBody)
                } else {
                    println("Invalid email, please correct.")
                    showEmailPasswordErrors(email = "Invalid email, please correct.")
                }
            }
            /// password strength
            responseBody.contains("PasswordStrengthError:") -> {
                // 22 is the length of "PasswordStrengthError:", so indexStart points just past the
                // colon.
                val indexStart = responseBody.indexOf("PasswordStrengthError:")+22
                // Drops the last three characters of the remaining text. For example,
                // "PasswordStrengthError: too short!!!" yields " too short".
                val displayMessage = responseBody.substring(indexStart).substring(0, responseBody.substring(indexStart).length-3)
                println(displayMessage)
                showEmailPasswordErrors(password = displayMessage)
            }
            /// unknown error
            else -> {
                AlertGen.unkownError(this, responseCode)
                println("Unknown error!")
                showEmailPasswordErrors()
            }
        }
    }

    /// hides/displays the errors from the error text views
    /// Default values are null to hide the view
    private fun showEmailPasswordErrors(email: String? = null, password: String? = null){
        // Passing no arguments clears and hides both error views; a non-null string sets the text
        // and makes its view visible.
        findViewById<TextView>(R.id.emailErrorTextView).text = email
        findViewById<TextView>(R.id.emailErrorTextView).visibility = if (email == null) TextView.INVISIBLE else TextView.VISIBLE
        findViewById<TextView>(R.id.passwordErrorTextView).text = password
        findViewById<TextView>(R.id.passwordErrorTextView).visibility = if (password == null) TextView.INVISIBLE else TextView.VISIBLE

    }

    private fun goToVerifyEmail(userData: LoginData){
        val intent = Intent(this, VerifyEmailActivity::class.java)
        // VerifyEmailActivity receives the email under the key "username", alongside the password.
        intent.putExtra("username", userData.email)
        intent.putExtra("password", userData.password)
        startActivity(intent)
    }

    private fun goToSignUp(userData: LoginData) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("username", userData.email)
        intent.putExtra("password", userData.password)
        startActivity(intent)
    }

    fun passwordVerificationStringBuilder(password:String){
        // The upper and lower case rule needs both kinds of letter, so "abc" or "ABC" alone does
        // not satisfy it.
        val hasUpperAndLower = passwordContainsUppercase(password) && passwordContainsLowercase(password)
        val hasNumber = passwordContainsNumber(password)

        var strikeApartUpperLower = "<font color='#1A4989'>upper and lower case letter</font>"
        var strikeApartNumber = "<font color='#1A4989'>number</font>"
        var strikeApartReq = "<font color='#1A4989'>minimum of 9 characters</font>"
        // Counts satisfied rules; it can reach 3 only when all three checks below pass.
        var strikeCount = 0
        if(hasUpperAndLower){strikeApartUpperLower = "<s>" + strikeApartUpperLower + "</s>"; strikeCount++}
        if(hasNumber){strikeApartNumber = "<s>" + strikeApartNumber + "</s>"; strikeCount++}
        // Length is counted in UTF-16 chars, so 9 is the threshold. "Abcdefgh1" meets all three
        // rules; "abc1" strikes only the number rule.
        if (password.length >= 9) {strikeApartReq = "<s>" + strikeApartReq + "</s>"; strikeCount++}

        var stringShow = "Password must contain an " + strikeApartUpperLower + ", a " + strikeApartNumber + ", and be " + strikeApartReq
        if (strikeCount >= 3){
            // Once every rule is met, the whole checklist is replaced by a single praise line.
            stringShow = "<font color='#1A4989'> Nice! That's a good password!</font>"
        }
        // Parses the inline font and s tags into a styled Spanned, so the struck rules render with
        // strikethrough.
        val passwordVerification: Spanned = HtmlCompat.fromHtml(stringShow, HtmlCompat.FROM_HTML_MODE_COMPACT)

        findViewById<TextView>(R.id.passwordVerificationFeedback).text = passwordVerification
    }
    /**
     * Stops at the first uppercase char, and an empty string gives false. Kotlin's isUpperCase
     * follows Unicode, so non-ASCII capitals also count.
     */
    fun passwordContainsUppercase(password:String):Boolean{
        var containsUpper = false
        for (char in password) {
            if (char.isUpperCase()) {
                containsUpper = true
                break
            }
        }
        return containsUpper
    }
    /**
     * Same early-exit scan as the uppercase check, using Unicode lowercase.
     */
    fun passwordContainsLowercase(password:String):Boolean{
        var containsLower = false
        for (char in password) {
            if (char.isLowerCase()) {
                containsLower = true
                break
            }
        }
        return containsLower
    }
    /**
     * isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
     */
    fun passwordContainsNumber(password:String):Boolean{
        var containsNumber = false
        for (char in password) {
            if (char.isDigit()) {
                containsNumber = true
                break
            }
        }
        return containsNumber
    }

    fun hideKeyboard(view: View) {
        // The InputMethodManager comes from the view's own context, and the keyboard is hidden for
        // the window that holds the view, with no flags.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
