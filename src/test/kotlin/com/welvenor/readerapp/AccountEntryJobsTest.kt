/*
 * Robolectric tests of the account entry flows against a test backend. Each test starts an
 * activity and drives its views by clicks and typed text. It then checks the next started
 * activity, alerts, tagged dialogs, stored preferences, and the mails or requests the backend
 * recorded.
 */
package com.welvenor.readerapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.welvenor.readerapp.Fragments.AgeCheckFragment
import com.welvenor.readerapp.Fragments.OfflineFragment
import com.welvenor.readerapp.Fragments.SignInErrorFragment
import com.welvenor.readerapp.Fragments.StartOnlineFragment
import com.welvenor.readerapp.TestSupport.PASSWORD
import com.welvenor.readerapp.TestSupport.backend
import com.welvenor.readerapp.TestSupport.fragmentIn
import com.welvenor.readerapp.TestSupport.newAccount
import com.welvenor.readerapp.TestSupport.nextStarted
import com.welvenor.readerapp.TestSupport.signIn
import com.welvenor.readerapp.TestSupport.start
import com.welvenor.readerapp.TestSupport.text
import com.welvenor.readerapp.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Start screen, sign in, create account, verify email, forgot password. */
@RunWith(RobolectricTestRunner::class)
class AccountEntryJobsTest {
    /**
     * Read afresh on each access, so every use gets the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preference file the tests read ACCESS_TOKEN from and write TOKEN_ISSUE_DATE into.
     */
    private val prefs get() = app.getSharedPreferences("com.welvenor.androidApp.state", Context.MODE_PRIVATE)

    /**
     * Every test starts online; the offline test switches itself.
     */
    @Before
    fun setUp() = TestSupport.online()

    /**
     * Launches the main activity and returns it together with the start fragment's view, once that
     * fragment fills fragmentLayout. The !! cannot fail because the wait has just seen the
     * fragment there.
     */
    private fun startScreen(): Pair<MainActivity, View> {
        val main = start(MainActivity::class.java)
        waitFor("StartOnlineFragment") { fragmentIn(main, R.id.fragmentLayout) is StartOnlineFragment }
        return main to fragmentIn(main, R.id.fragmentLayout)!!.requireView()
    }

    /**
     * All three start links are tried on the same view. Later leads to the store and sign in to
     * LoginActivity, while create account shows the age check dialog instead of starting an
     * activity.
     */
    @Test
    fun startScreenLeadsToStoreSignInAndAgeCheck() {
        val (main, view) = startScreen()
        view.findViewById<TextView>(R.id.laterView).performClick()
        nextStarted(main, StoreActivity::class.java)
        view.findViewById<TextView>(R.id.signInView).performClick()
        nextStarted(main, LoginActivity::class.java)
        view.findViewById<Button>(R.id.createAccountButton).performClick()
        waitFor("age check") { main.supportFragmentManager.findFragmentByTag("ageCheck") is AgeCheckFragment }
    }

    /**
     * With a signed-in account the launch must go straight to the store. The null check after
     * settling shows that no second activity was started.
     */
    @Test
    fun startWithAStoredTokenGoesToTheStore() {
        signIn(newAccount())
        val main = start(MainActivity::class.java)
        nextStarted(main, StoreActivity::class.java)
        TestSupport.settle()
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    /**
     * Moving the token issue date far into the past makes the stored token count as expired.
     * Launching must still end in the store, now holding a new access token that tokenStillValid
     * accepts.
     */
    @Test
    fun anExpiredAccessTokenIsRefreshedFirst() {
        signIn(newAccount())
        val oldToken = prefs.getString("ACCESS_TOKEN", "")
        prefs.edit().putString("TOKEN_ISSUE_DATE", "2001-01-01 00:00:00").commit()
        nextStarted(start(MainActivity::class.java), StoreActivity::class.java)
        assertNotEquals(oldToken, prefs.getString("ACCESS_TOKEN", ""))
        assertTrue(InkyPenAPI.tokenStillValid())
    }

    /**
     * Built offline, the activity settles on OfflineFragment. Going online before the retry click
     * lets the reload reach the start screen. The !== check demands a new activity instance, not
     * the old one with a new fragment.
     */
    @Test
    fun offlineRetryReloadsTheLauncher() {
        TestSupport.offline()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("OfflineFragment") { fragmentIn(controller.get(), R.id.fragmentLayout) is OfflineFragment }
        TestSupport.online()
        val offline = controller.get()
        fragmentIn(offline, R.id.fragmentLayout)!!.requireView().findViewById<Button>(R.id.retryButton).performClick()
        waitFor("start screen after retry") { controller.get() !== offline && fragmentIn(controller.get(), R.id.fragmentLayout) is StartOnlineFragment }
    }

    /**
     * Each setText runs the checks at once, so every assertion reads the error right after typing.
     * A misspelt domain gets a suggestion, and three characters before the '@' are too few for
     * that domain. Text without '@' is no email, and an empty password disables the button again.
     */
    @Test
    fun signInFieldsAreValidatedAsTheValidatorSays() {
        val login = start(LoginActivity::class.java)
        val email = login.findViewById<EditText>(R.id.loginEmail)
        val password = login.findViewById<EditText>(R.id.loginPassword)
        val button = login.findViewById<Button>(R.id.signInButton)
        email.setText("bobby.reader@gamil.com")
        password.setText("x")
        assertEquals("Do you mean bobby.reader@gmail.com?", text(login, R.id.emailErrorTextView))
        assertFalse(button.isEnabled)
        email.setText("bob@gmail.com")
        assertEquals("Part before '@' must be atleast 6 characters long for @domain emails", text(login, R.id.emailErrorTextView))
        email.setText("not an email")
        assertEquals("Not a valid email", text(login, R.id.emailErrorTextView))
        email.setText("bobby.reader@gmail.com")
        assertTrue(button.isEnabled)
        password.setText("")
        assertEquals("Please enter a password", text(login, R.id.pwdErrorTextView))
        assertFalse(button.isEnabled)
    }

    private fun signInWith(email: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.loginEmail).setText(email)
        login.findViewById<EditText>(R.id.loginPassword).setText(password)
        login.findViewById<Button>(R.id.signInButton).performClick()
        return login
    }

    /**
     * Reloading InkyPenAPI from preferences after sign-in must show the account's email and both
     * tokens.
     */
    @Test
    fun signInStoresTheTokensAndOpensTheStore() {
        val email = newAccount()
        nextStarted(signInWith(email, PASSWORD), StoreActivity::class.java)
        InkyPenAPI.loadState(app)
        assertEquals(email, InkyPenAPI.EMAIL)
        assertTrue(InkyPenAPI.ACCESS_TOKEN.isNotEmpty())
        assertTrue(InkyPenAPI.REFRESH_TOKEN.isNotEmpty())
    }

    /**
     * The first failure's dialog offers a reset that passes the email on to
     * ForgotPasswordActivity. The second attempt waits until the tagged dialog is added again, and
     * closing it must enable both the button and the email field.
     */
    @Test
    fun aWrongPasswordShowsTheSignInErrorWithResetAndClose() {
        val email = newAccount()
        val login = signInWith(email, "Wrong1234x")
        waitFor("sign-in error") { login.supportFragmentManager.findFragmentByTag("signInError") is SignInErrorFragment }
        var error = login.supportFragmentManager.findFragmentByTag("signInError") as DialogFragment
        error.requireView().findViewById<TextView>(R.id.resetPasswordBtn).performClick()
        assertEquals(email, nextStarted(login, ForgotPasswordActivity::class.java).getStringExtra("email"))

        login.findViewById<Button>(R.id.signInButton).performClick()
        waitFor("sign-in error again") { (login.supportFragmentManager.findFragmentByTag("signInError") as? DialogFragment)?.isAdded == true }
        error = login.supportFragmentManager.findFragmentByTag("signInError") as DialogFragment
        error.requireView().findViewById<TextView>(R.id.closeBtn).performClick()
        waitFor("form given back") { login.findViewById<Button>(R.id.signInButton).isEnabled && login.findViewById<EditText>(R.id.loginEmail).isEnabled }
    }

    private fun checkAge(main: MainActivity, startView: View, yearsOld: Long) {
        startView.findViewById<Button>(R.id.createAccountButton).performClick()
        passAgeCheck(main, yearsOld)
    }

    /**
     * 13 years passes and 12 is refused with an "Error!" alert, so the limit lies between them.
     * The same start view serves both rounds.
     */
    @Test
    fun theAgeCheckLetsThirteenThroughAndRefusesYounger() {
        val (main, view) = startScreen()
        checkAge(main, view, 13)
        nextStarted(main, CreateAccountActivity::class.java)
        checkAge(main, view, 12)
        waitFor("refusal") { latestAlert()?.let { alertTitle(it) == "Error!" } == true }
    }

    /**
     * The age check opened from sign-in is only answered after recreate, so it must come back on
     * the new instance and still lead on.
     */
    @Test
    fun theSignInAgeCheckOutlivesARecreate() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.createAcctView).performClick()
        waitFor("age check") { controller.get().supportFragmentManager.findFragmentByTag("ageCheck") != null }
        controller.recreate()
        passAgeCheck(controller.get(), 30)
        nextStarted(controller.get(), CreateAccountActivity::class.java)
    }

    /**
     * struck collects the hint text under strikethrough spans. "abc" meets nothing, "aBc" adds
     * mixed case and "aBc4" adds the number. The longer "aBc4efghi" replaces the hint with the
     * success message.
     */
    @Test
    fun thePasswordHintStrikesEachRequirementAsItIsMet() {
        val create = start(CreateAccountActivity::class.java)
        val password = create.findViewById<EditText>(R.id.registerPasswordTextField)
        fun struck(): List<String> {
            val hint = create.findViewById<TextView>(R.id.passwordVerificationFeedback).text as Spanned
            return hint.getSpans(0, hint.length, StrikethroughSpan::class.java).map { hint.substring(hint.getSpanStart(it), hint.getSpanEnd(it)) }
        }
        password.setText("abc")
        assertEquals(listOf<String>(), struck())
        password.setText("aBc")
        assertEquals(listOf("upper and lower case letter"), struck())
        password.setText("aBc4")
        assertEquals(listOf("upper and lower case letter", "number"), struck())
        password.setText("aBc4efghi")
        assertEquals("Nice! That's a good password!", text(create, R.id.passwordVerificationFeedback).trim())
    }

    private fun signUp(email: String, password: String): CreateAccountActivity {
        val create = start(CreateAccountActivity::class.java)
        create.findViewById<EditText>(R.id.registerEmailTextField).setText(email)
        create.findViewById<EditText>(R.id.registerPasswordTextField).setText(password)
        create.findViewById<Button>(R.id.registerContinueButton).performClick()
        return create
    }

    /**
     * The time-based suffix gives a fresh address, whose first sign-up must open
     * VerifyEmailActivity with it. A repeat sign-up must raise the in-use alert, whose negative
     * button opens LoginActivity with the address. A letters-only password must show the backend's
     * reason, visibly.
     */
    @Test
    fun signUpOpensVerifyOrShowsTheBackendsReason() {
        val email = "new.reader${System.nanoTime() % 100000}@example.com"
        assertEquals(email, nextStarted(signUp(email, PASSWORD), VerifyEmailActivity::class.java).getStringExtra("username"))

        val again = signUp(email, PASSWORD)
        waitFor("in-use alert") { latestAlert()?.let { alertTitle(it) == "$email already in use" } == true }
        latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(email, nextStarted(again, LoginActivity::class.java).getStringExtra("username"))

        val weak = signUp("weak.reader@example.com", "abcdefgh")
        waitFor("password reason") { text(weak, R.id.passwordErrorTextView).startsWith("Password is too weak") }
        assertTrue(text(weak, R.id.passwordErrorTextView).endsWith("letters and a number."))
        assertEquals(View.VISIBLE, weak.findViewById<TextView>(R.id.passwordErrorTextView).visibility)
    }

    /**
     * Clicks each link span by its text; each must open its own screen.
     */
    @Test
    fun privacyAndTermsLinksOpenTheirScreens() {
        val create = start(CreateAccountActivity::class.java)
        clickLink(create.findViewById(R.id.privacyTnCTextView), "Privacy Policy")
        nextStarted(create, PrivacyActivity::class.java)
        clickLink(create.findViewById(R.id.privacyTnCTextView), "Terms and Conditions")
        nextStarted(create, TOSActivity::class.java)
    }

    /**
     * The screen must name the address and show the pending layout while it signs in. A resend
     * must bring the Sent alert, with two verification mails on record for the address. Opening
     * the last mailed link must reach the done layout within 15 seconds, and continue then opens
     * the store.
     */
    @Test
    fun verifyEmailWaitsForTheLinkAndResends() {
        val email = newAccount(verified = false)
        val intent = Intent(app, VerifyEmailActivity::class.java).putExtra("username", email).putExtra("password", PASSWORD)
        val verify = start(VerifyEmailActivity::class.java, intent)
        assertTrue(text(verify, R.id.verifyDescriptionText).contains(email))
        assertEquals(View.VISIBLE, verify.findViewById<View>(R.id.verifyPendingLayout).visibility)
        waitFor("signed in with the new account") { prefs.getString("ACCESS_TOKEN", "")!!.isNotEmpty() }

        clickLink(verify.findViewById(R.id.resendButton), "Resend email")
        waitFor("sent alert") { latestAlert()?.let { alertTitle(it) == "Sent" } == true }
        assertEquals(2, backend.mails.count { it.contains("Verify your email $email") })
        assertEquals(View.VISIBLE, verify.findViewById<View>(R.id.verifyPendingLayout).visibility)

        TestSupport.openLink(backend.mails.last { it.contains(email) })
        waitFor("done state", seconds = 15) { verify.findViewById<View>(R.id.verifyDoneLayout).visibility == View.VISIBLE }
        verify.findViewById<Button>(R.id.verifyEmailContinueButton).performClick()
        nextStarted(verify, StoreActivity::class.java)
    }

    /**
     * The request count taken after the first sleep must stay the same through the second, so no
     * poll runs once the screen is destroyed.
     */
    @Test
    fun leavingVerifyEmailEndsItsPolling() {
        val email = newAccount(verified = false)
        val intent = Intent(app, VerifyEmailActivity::class.java).putExtra("username", email).putExtra("password", PASSWORD)
        val verify = Robolectric.buildActivity(VerifyEmailActivity::class.java, intent).setup()
        waitFor("signed in with the new account") { prefs.getString("ACCESS_TOKEN", "")!!.isNotEmpty() }
        verify.pause().stop().destroy()
        Thread.sleep(3500)   // a poll already asleep asks once more
        val polls = backend.requests.count { it == "GET /account" }
        Thread.sleep(3500)
        assertEquals(polls, backend.requests.count { it == "GET /account" })
    }

    /**
     * The email extra prefills the field. Reset must show the reset alert and record a mail with a
     * link, and the alert's negative button closes the screen. An address with nothing after '@'
     * then leaves the button disabled.
     */
    @Test
    fun forgotPasswordSendsTheResetLinkAndCloses() {
        val email = newAccount()
        val forgot = start(ForgotPasswordActivity::class.java, Intent(app, ForgotPasswordActivity::class.java).putExtra("email", email))
        assertEquals(email, forgot.findViewById<EditText>(R.id.loginEmail).text.toString())
        forgot.findViewById<Button>(R.id.pwdResetButton).performClick()
        waitFor("reset alert") { latestAlert()?.let { alertTitle(it) == app.getString(R.string.passwordResetTitle) } == true }
        assertTrue(backend.mails.any { it.startsWith("Reset the password of $email: http") })
        latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("screen closed") { forgot.isFinishing }

        forgot.findViewById<EditText>(R.id.loginEmail).setText("someone@")
        assertFalse(forgot.findViewById<Button>(R.id.pwdResetButton).isEnabled)
    }
}
