/*
 * Robolectric tests that drive the My Books, account and change-setting screens and the shared
 * menu bar against the backend held by TestSupport. Each test creates accounts and signs in
 * through TestSupport helpers, starts an activity, and then polls with waitFor until fragments
 * have been swapped in and network answers have arrived. It then asserts on views, on the request
 * strings the backend records, and on the sign-in state stored on the device. The helpers shown,
 * waitForAlert and canSignIn wrap that polling, so a view is read only once the fragment holding
 * it is resumed.
 */
package com.welvenor.readerapp

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Fragments.AccountSignedInFragment
import com.welvenor.readerapp.Fragments.AccountSignedOutFragment
import com.welvenor.readerapp.Fragments.EmptyMyBooksFragment
import com.welvenor.readerapp.Fragments.MyBooksFragment
import com.welvenor.readerapp.TestSupport.PASSWORD
import com.welvenor.readerapp.TestSupport.backend
import com.welvenor.readerapp.TestSupport.fragmentIn
import com.welvenor.readerapp.TestSupport.newAccount
import com.welvenor.readerapp.TestSupport.nextStarted
import com.welvenor.readerapp.TestSupport.signIn
import com.welvenor.readerapp.TestSupport.start
import com.welvenor.readerapp.TestSupport.waitFor
import com.welvenor.readerapp.Utility.LoginManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** My Books, account screen, sign out, change email and password, menu bar. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test begins with TestSupport.online() already applied.
     */
    @Before
    fun setUp() = TestSupport.online()

    /**
     * Polls until the fragment in containerId is a T and resumed, then returns its root view. T is
     * reified because the is check and the class name in the wait message both need the real type.
     * requireView is only reached after the wait, when a resumed fragment has a view.
     */
    private inline fun <reified T : Fragment> shown(activity: AppCompatActivity, containerId: Int): View {
        waitFor(T::class.java.simpleName) { fragmentIn(activity, containerId).let { it is T && it.isResumed } }
        return fragmentIn(activity, containerId)!!.requireView()
    }

    @Test
    fun myBooksListsTheOwnedComicsAndOpensTheReader() {
        val email = newAccount()
        // The keys are comic ids and the values are product ids; comic 201 is recorded as "free"
        // rather than as a product.
        backend.account(email)!!.purchases[202] = "com.welvenor.readerapp.nh002"
        backend.account(email)!!.purchases[301] = "com.welvenor.readerapp.if001"
        backend.account(email)!!.purchases[201] = "free"
        // Comic 301 is marked as having no thumbnails. That is why the grid below shows two items,
        // although the account owns three comics.
        backend.notIngested.add(301)
        // The finally block clears notIngested even when an assertion fails, so the flag does not
        // outlive this test.
        try {
            signIn(email)
            // Counts the My Books fetches made so far, so the wait below can see two more. For
            // example, if sign-in left the count at 1, the wait holds until it reaches 3: one
            // fetch for the first draw and one after purchases are restored.
            val fetched = backend.requests.count { it == "GET /mycomics" }
            val books = start(MyBooksActivity::class.java)
            // restoring purchases draws the list a second time: look it up after that
            waitFor("the list drawn again") { backend.requests.count { it == "GET /mycomics" } == fetched + 2 }
            // Lets pending work run out, so the grid found next is not replaced by a later redraw.
            TestSupport.settle()
            val grid = shown<MyBooksFragment>(books, R.id.mainFrameLayout).findViewById<RecyclerView>(R.id.search_recyclerView)
            assertEquals(2, grid.adapter!!.itemCount)   // the comic without thumbnails is left out
            val item = itemAt(grid, 0)
            assertEquals("Night Harbor #2", item.findViewById<TextView>(R.id.searchResultTitle).text)
            // Clicks only once loading has ended, so the click lands on the grid as it was finally
            // drawn.
            waitFor("progress bar hidden") { books.findViewById<View>(R.id.myBooksProgressBar).visibility == View.INVISIBLE }
            item.performClick()
            val read = nextStarted(books, ReaderActivity::class.java)
            // The reader gets both ids as strings; for comic 202 the series id is "2".
            assertEquals("202", read.getStringExtra(ComicViewActivity.COMIC_ID))
            assertEquals("2", read.getStringExtra(ComicViewHolder.SERIES_ID))
            assertEquals(View.INVISIBLE, recycled(grid, 1, 0).findViewById<View>(R.id.freeLabelViewMore).visibility)
            books.finish()
            assertTrue(books.isFinishing)
        } finally {
            backend.notIngested.clear()
        }
    }

    @Test
    fun anEmptyMyBooksSaysWhyAndOffersFreeComics() {
        // A fresh account owns nothing, so signed in the empty view gives the empty reason and
        // hides the sign-in link.
        signIn(newAccount())
        val signedIn = start(MyBooksActivity::class.java)
        waitFor("empty text") { shown<EmptyMyBooksFragment>(signedIn, R.id.mainFrameLayout).findViewById<TextView>(R.id.textView2).text == "My Books Is empty!" }
        assertEquals(View.INVISIBLE, shown<EmptyMyBooksFragment>(signedIn, R.id.mainFrameLayout).findViewById<View>(R.id.signInView).visibility)

        // After logout a new activity is started, because the first one was drawn while signed in.
        LoginManager.logout(app)
        val books = start(MyBooksActivity::class.java)
        // restoring purchases redraws the screen: look the view up again before each step
        fun empty() = shown<EmptyMyBooksFragment>(books, R.id.mainFrameLayout)
        waitFor("signed-out text") { empty().findViewById<TextView>(R.id.textView2).text == "Not signed in!" }
        empty().findViewById<TextView>(R.id.signInView).performClick()
        nextStarted(books, LoginActivity::class.java)
        empty().findViewById<Button>(R.id.menuStoreButton).performClick()
        nextStarted(books, StoreActivity::class.java)
        empty().findViewById<Button>(R.id.menuSearchButton).performClick()
        nextStarted(books, SearchActivity::class.java)

        // The free comics link swaps a MyBooksFragment into the same container, listing the two
        // free comics in this order.
        empty().findViewById<TextView>(R.id.readFreeComicsLinkView).performClick()
        val free = shown<MyBooksFragment>(books, R.id.mainFrameLayout)
        assertEquals(listOf("Star Knights #1", "Night Harbor #1"), (0..1).map {
            itemAt(free.findViewById(R.id.search_recyclerView), it).findViewById<TextView>(R.id.searchResultTitle).text.toString()
        })
        // The close button appears only in the free list, and pressing it brings back the
        // signed-out empty view.
        assertEquals(View.VISIBLE, free.findViewById<View>(R.id.closeButtonLayout).visibility)
        free.findViewById<TextView>(R.id.closeButtonText).performClick()
        waitFor("back to the empty view") { empty().findViewById<TextView>(R.id.textView2).text == "Not signed in!" }
    }

    @Test
    fun aFreeComicWithoutThumbnailsShowsTheNotIngestedImage() {
        // No one is signed in, so the free list is the only way to reach comic 101. Marking 101 as
        // not ingested makes its row use the fallback image.
        backend.notIngested.add(101)
        try {
            val books = start(MyBooksActivity::class.java)
            shown<EmptyMyBooksFragment>(books, R.id.mainFrameLayout).findViewById<TextView>(R.id.readFreeComicsLinkView).performClick()
            val free = shown<MyBooksFragment>(books, R.id.mainFrameLayout)
            val thumb = itemAt(free.findViewById(R.id.search_recyclerView), 0).findViewById<ImageView>(R.id.searchresultThumb)
            // The safe cast yields null for any drawable that is not a bitmap, so the wait keeps
            // polling until a decoded bitmap is set.
            waitFor("the not-ingested image decoded") { (thumb.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null }
        } finally {
            backend.notIngested.clear()
        }
    }

    @Test
    fun theAccountScreenShowsTheUserAndSignsOut() {
        val email = newAccount()
        signIn(email)
        // Sign-in happens before the activity starts, so the signed-in fragment is the one
        // expected in accountFrameLayout.
        val account = start(AccountActivity::class.java)
        val signedIn = shown<AccountSignedInFragment>(account, R.id.accountFrameLayout)
        assertEquals(email, signedIn.findViewById<TextView>(R.id.emailLabel).text)
        signedIn.findViewById<Button>(R.id.signOutButton).performClick()
        shown<AccountSignedOutFragment>(account, R.id.accountFrameLayout)
        // Reloads state from storage before checking, so the asserts prove that sign-out cleared
        // the stored email and refresh token, not only the values held in memory.
        InkyPenAPI.loadState(app)
        assertEquals("", InkyPenAPI.EMAIL)
        assertEquals("", InkyPenAPI.REFRESH_TOKEN)
        assertEquals(null, LoginManager.accountInfo)
    }

    @Test
    fun signedOutTheAccountScreenLeadsToSignInAndToCreateAccount() {
        // No one is signed in, so the account screen shows the signed-out fragment.
        val account = start(AccountActivity::class.java)
        val signedOut = shown<AccountSignedOutFragment>(account, R.id.accountFrameLayout)
        signedOut.findViewById<TextView>(R.id.signInButton).performClick()
        nextStarted(account, LoginActivity::class.java)
        signedOut.findViewById<Button>(R.id.createButton).performClick()
        // CreateAccountActivity is expected only after passAgeCheck has run on this activity with
        // 30.
        passAgeCheck(account, 30)
        nextStarted(account, CreateAccountActivity::class.java)
    }

    /**
     * The SETTING_TYPE extra selects the form; these tests pass "Email" or "Password".
     */
    private fun settingIntent(type: String) = Intent(app, ChangeSettingActivity::class.java).putExtra(ChangeSettingActivity.SETTING_TYPE, type)

    private fun changeSetting(type: String): ChangeSettingActivity = start(ChangeSettingActivity::class.java, settingIntent(type))

    /**
     * Polls the most recent alert until its title matches, then returns it so the caller can read
     * its message or press a button.
     */
    private fun waitForAlert(title: String): AlertDialog {
        waitFor("alert $title") { latestAlert()?.let { alertTitle(it) == title } == true }
        return latestAlert()!!
    }

    /**
     * Signs in through LoginManager itself, so the test checks credentials the way the app does.
     * The first callback sets true and the second sets false. The third rethrows, so an error
     * fails the test instead of reading as a refused password. Null means no answer has arrived
     * yet.
     */
    private fun canSignIn(email: String, password: String): Boolean {
        var result: Boolean? = null
        LoginManager.login(app, email, password, { result = true }, { result = false }, { _, e -> throw e })
        waitFor("sign-in answer") { result != null }
        return result!!
    }

    @Test
    fun changePasswordChecksTheOldOneThenSetsTheNewOne() {
        val email = newAccount()
        signIn(email)
        val change = changeSetting("Password")
        val button = change.findViewById<Button>(R.id.changeSettingsButton)
        // The form fragment is added after the activity starts, so findViewById returns null until
        // the form exists.
        waitFor("form") { change.findViewById<EditText>(R.id.newPassword) != null }
        change.findViewById<EditText>(R.id.oldPassword).setText("Wrong1234x")
        // With only the old password filled the button stays disabled; it is enabled once the new
        // password is filled too.
        assertFalse(button.isEnabled)
        change.findViewById<EditText>(R.id.newPassword).setText("NewSecret456x")
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals("Incorrect password", shadowMessage(waitForAlert("Could not change password")))
        // Dismissed so the next waitForAlert is answered by the dialog from the second attempt.
        latestAlert()!!.dismiss()

        change.findViewById<EditText>(R.id.oldPassword).setText(PASSWORD)
        button.performClick()
        // The negative button on the success alert closes the change screen.
        waitForAlert("Password changed.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("closed") { change.isFinishing }
        // Signing in again proves that the backend now accepts the new password and rejects the
        // old one.
        assertTrue(canSignIn(email, "NewSecret456x"))
        assertFalse(canSignIn(email, PASSWORD))
    }

    @Test
    fun changeEmailRefusesTheSameOrAnInvalidAddressThenMovesTheAccount() {
        val email = newAccount()
        signIn(email)
        val change = changeSetting("Email")
        val button = change.findViewById<Button>(R.id.changeSettingsButton)
        // The email form opens filled with the current address, so this wait also shows the
        // account was loaded.
        waitFor("form") { change.findViewById<EditText>(R.id.emailEditText)?.text.toString() == email }
        change.findViewById<EditText>(R.id.loginPassword).setText(PASSWORD)
        // Leaving the current address unchanged shows this error and keeps the button disabled,
        // even with a password entered.
        assertEquals("Please select a new email address", change.findViewById<TextView>(R.id.emailErrorTextView).text)
        assertFalse(button.isEnabled)
        change.findViewById<EditText>(R.id.emailEditText).setText("moved@")
        assertFalse(button.isEnabled)
        // Adding a prefix to a valid address gives a different address that is still valid, unlike
        // "moved@".
        val newEmail = "moved." + email
        change.findViewById<EditText>(R.id.emailEditText).setText(newEmail)
        assertTrue(button.isEnabled)
        button.performClick()
        waitForAlert("Email changed.")
        assertEquals(newEmail, backend.account(newEmail)!!.email)
        // Reloads stored state, so the check covers the persisted email, not only the backend
        // record.
        InkyPenAPI.loadState(app)
        assertEquals(newEmail, InkyPenAPI.EMAIL)
        assertTrue(canSignIn(newEmail, PASSWORD))
        assertFalse(canSignIn(email, PASSWORD))
    }

    @Test
    fun aSettingsFormIsOneWorkingFormAfterARecreateAndARestart() {
        signIn(newAccount())
        for (type in listOf("Email", "Password")) {
            // setup, recreate, then pause, stop, restart and resume run the whole lifecycle twice
            // for each form type.
            val controller = Robolectric.buildActivity(ChangeSettingActivity::class.java, settingIntent(type)).setup()
            controller.recreate()
            controller.pause().stop().restart().resume()
            // Exactly one fragment must sit in fragHolderLayout. A second form added on recreate
            // or restart would make this count 2.
            waitFor("one $type form") { controller.get().supportFragmentManager.fragments.count { it.id == R.id.fragHolderLayout } == 1 }
            // The password form is also submitted, to show that the single surviving form still
            // reaches the backend and shows its alert.
            if (type == "Password") {
                val change = controller.get()
                change.findViewById<EditText>(R.id.oldPassword).setText("Wrong1234x")
                change.findViewById<EditText>(R.id.newPassword).setText("NewSecret456x")
                change.findViewById<Button>(R.id.changeSettingsButton).performClick()
                assertEquals("Incorrect password", shadowMessage(waitForAlert("Could not change password")))
            }
        }
    }

    @Test
    fun aScreenLeftBeforeItsAnswerOrAnsweredWithAnErrorIsNoCrash() {
        val email = newAccount()
        signIn(email)
        // Holds the My Books answer while that screen is destroyed. Clearing held and settling
        // then delivers the answer to a screen that no longer exists.
        backend.held.add("/mycomics")
        Robolectric.buildActivity(MyBooksActivity::class.java).setup().pause().stop().destroy()
        backend.held.clear()
        TestSupport.settle()

        // With /comic failing, this screen shows the empty fragment. The /account answer is then
        // held across a restart and destroy.
        backend.failing.add("/comic")
        val books = Robolectric.buildActivity(MyBooksActivity::class.java).setup()
        shown<EmptyMyBooksFragment>(books.get(), R.id.mainFrameLayout)
        TestSupport.settle()
        books.pause().stop()
        backend.held.add("/account")
        books.restart().stop().destroy()
        backend.held.clear()

        // The form is submitted and the activity destroyed at once. The backend then sees the
        // request after the screen is gone, and settle lets the reply run.
        val changeEmail = Robolectric.buildActivity(ChangeSettingActivity::class.java, settingIntent("Email")).setup()
        waitFor("form") { changeEmail.get().findViewById<EditText>(R.id.emailEditText)?.text.toString() == email }
        changeEmail.get().findViewById<EditText>(R.id.emailEditText).setText("moved." + email)
        changeEmail.get().findViewById<EditText>(R.id.loginPassword).setText(PASSWORD)
        changeEmail.get().findViewById<Button>(R.id.changeSettingsButton).performClick()
        changeEmail.pause().stop().destroy()
        waitFor("email changed") { backend.requests.contains("POST /account/changeEmail") }
        TestSupport.settle()

        val changePassword = Robolectric.buildActivity(ChangeSettingActivity::class.java, settingIntent("Password")).setup()
        waitFor("form") { changePassword.get().findViewById<EditText>(R.id.newPassword) != null }
        changePassword.get().findViewById<EditText>(R.id.oldPassword).setText(PASSWORD)
        changePassword.get().findViewById<EditText>(R.id.newPassword).setText("NewSecret456x")
        changePassword.get().findViewById<Button>(R.id.changeSettingsButton).performClick()
        changePassword.pause().stop().destroy()
        waitFor("password changed") { backend.requests.contains("POST /account/changePassword") }
        TestSupport.settle()
        // TestSupport.crashes gathers throwables raised during the run; an empty list means none
        // of the late answers above raised one.
        assertEquals(listOf<Throwable>(), TestSupport.crashes)
    }

    /**
     * The menu bar is found by its fragment tag; the !! makes the test fail at once if an activity
     * lacks it.
     */
    private fun menuBar(activity: AppCompatActivity): View = activity.supportFragmentManager.findFragmentByTag("menubarFragment")!!.requireView()

    @Test
    fun theMenuBarOpensEachScreenAndMarksTheCurrentOne() {
        val search = start(SearchActivity::class.java)
        val bar = menuBar(search)
        // The button for the current screen is disabled and its label takes the highlight colour.
        assertFalse(bar.findViewById<ImageButton>(R.id.menuSearchButton).isEnabled)
        assertEquals(app.getColor(R.color.menuButtonTextHighlighted), bar.findViewById<TextView>(R.id.menuSearchText).currentTextColor)
        bar.findViewById<ImageButton>(R.id.menuStoreButton).performClick()
        nextStarted(search, StoreActivity::class.java)
        bar.findViewById<ImageButton>(R.id.menuMyBooksButton).performClick()
        nextStarted(search, MyBooksActivity::class.java)
        bar.findViewById<ImageButton>(R.id.menuAccountButton).performClick()
        nextStarted(search, AccountActivity::class.java)

        // A second activity checks that the disabled button follows the current screen rather than
        // staying on Search.
        val account = start(AccountActivity::class.java)
        assertFalse(menuBar(account).findViewById<ImageButton>(R.id.menuAccountButton).isEnabled)
        menuBar(account).findViewById<ImageButton>(R.id.menuSearchButton).performClick()
        nextStarted(account, SearchActivity::class.java)
    }

    @Test
    fun inDeveloperModeTheMenuBarTakesTheDevColor() {
        // Developer mode is switched off again in finally, so other tests do not start with it on.
        InkyPenAPI.setDeveloperMode(true)
        try {
            val bar = menuBar(start(StoreActivity::class.java))
            assertEquals(app.getColor(R.color.devModeColor), (bar.findViewById<View>(R.id.menuBarFrame).background as ColorDrawable).color)
        } finally {
            InkyPenAPI.setDeveloperMode(false)
        }
    }

    /**
     * The message is read through the Robolectric shadow, since AlertDialog has no public getter
     * for its message.
     */
    private fun shadowMessage(dialog: AlertDialog): String = org.robolectric.Shadows.shadowOf(dialog).message.toString()
}
