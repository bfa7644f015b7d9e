package com.welvenor.readerapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import backend.Backend
import com.android.billingclient.api.BillingClient
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.Utility.LoginManager
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the job tests: one backend stand-in per test JVM, waits that run the main looper. */
object TestSupport {
    /**
     * Started on first use and shared by every test in this JVM; nothing here stops it.
     */
    val backend: Backend by lazy { Backend.start() }
    const val PASSWORD = "Secret123x"
    private var accountCount = 0

    /** What the network's callback threads threw since online(): on a device, each one a crash of the app. */
    val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    /** Points the app at the backend stand-in and forgets what an earlier test left in the app's objects. */
    fun online() {
        installProviders()
        InkyPenAPI.BASE_URL = backend.url
        // an earlier test's requests may still be on their way: let them land before forgetting what they leave
        val end = System.currentTimeMillis() + 5000
        // Sleeps at least once, even with no call running. It gives up after 5 s and goes on
        // anyway.
        do {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        } while (LoginManager.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end)
        LoginManager.acctInfo = null
        ComicManager.clear()
        ComicManager.cachedMyComics = listOf()
        BillingClient.reset()
        backend.failing.clear()
        backend.held.clear()
        crashes.clear()
        // Replaced on every call. An exception uncaught on any thread lands in crashes instead of
        // going to the default handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    /** Lets the answers on their way land, running the main looper for half a second. */
    fun settle() {
        val end = System.currentTimeMillis() + 500
        // Half a second is well under waitFor's default 10 s, so this never times out.
        waitFor("half a second") { System.currentTimeMillis() > end }
    }

    /** A base URL where nothing listens. */
    fun offline() {
        installProviders()
        // The free port is only borrowed: the socket closes at once, so nothing listens there
        // unless another process takes it.
        InkyPenAPI.BASE_URL = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    }

    /** The device's part: Robolectric does not install the manifest's content providers (Picasso's). Each test is a new process: a new Picasso. */
    fun installProviders() {
        // Clears Picasso's private static singleton, so the provider below builds a new one.
        // Otherwise the instance made for an earlier test's application would stay.
        com.squareup.picasso.Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        InkyPenAPI.loadState(RuntimeEnvironment.getApplication())   // this test's (empty) preferences, as at a process start
    }

    /** Runs the main looper, its clock going on by 10 ms a turn (layout and animation frames), until [condition] holds. */
    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        // With the default of 10, this gives 10000 ms of real time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Each turn moves the looper clock 10 ms and then sleeps 20 ms of real time. So 10
            // real seconds give at most 500 turns, that is at most 5 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            // Checked only after a turn, so a condition already true still costs one turn.
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun <T : Activity> nextStarted(activity: Activity, cls: Class<T>): Intent {
        var started: Intent? = null
        waitFor("${cls.simpleName} to start") {
            // Each read takes the intent off the queue. The first activity started is the one
            // asserted below.
            started = shadowOf(activity).nextStartedActivity
            started != null
        }
        // Fails when the first activity started is of another class.
        assertTrue("started ${started!!.component}", started!!.component!!.className == cls.name)
        return started!!
    }

    fun fragmentIn(activity: AppCompatActivity, containerId: Int): Fragment? = activity.supportFragmentManager.findFragmentById(containerId)

    /**
     * Only the latest dialog counts: if it was dismissed this gives null, even while an older one
     * still shows.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * A missing view gives "" instead of throwing.
     */
    fun dialogText(dialog: Dialog, id: Int): String = dialog.findViewById<TextView>(id)?.text?.toString() ?: ""

    fun <T : Activity> text(activity: T, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** A new account on the backend, verified unless told otherwise. */
    fun newAccount(verified: Boolean = true): String {
        val email = "reader${++accountCount}x${System.nanoTime() % 100000}@example.com"
        http(com.welvenor.readerapp.models.LoginData(email = email, password = PASSWORD).createSignupRequest())
        // The last mail naming the address is its verification mail. This throws
        // NoSuchElementException when signup sent none.
        if (verified) openLink(backend.mails.last { it.contains(email) })
        return email
    }

    /** Signs [email] in through the app's own LoginManager, as the sign-in screen does. */
    fun signIn(email: String, password: String = PASSWORD) {
        var done = false
        // A refusal or error throws on the thread that runs the callback. On the main looper it
        // ends waitFor; on another thread it lands in crashes and waitFor times out.
        LoginManager.login(RuntimeEnvironment.getApplication(), email, password, { done = true }, { throw AssertionError("refused $it") }, { _, e -> throw e })
        waitFor("sign in") { done }
        // Reloads what the login stored in preferences.
        InkyPenAPI.loadState(RuntimeEnvironment.getApplication())
    }

    /**
     * The link runs from the first "http" to the end of the mail.
     */
    fun openLink(mail: String): String = http(Request.Builder().url(mail.substring(mail.indexOf("http"))).build())

    /**
     * A client of its own, blocking, so its calls never count in LoginManager.client's
     * runningCallsCount.
     */
    fun http(request: Request): String = OkHttpClient().newCall(request).execute().use { it.body!!.string() }

}

/** The latest android.app.AlertDialog (AlertGen's), if it is showing. */
fun latestAlert(): android.app.AlertDialog? = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

fun alertTitle(dialog: android.app.AlertDialog): String = shadowOf(dialog).title.toString()

/** Clicks the first link (ClickableSpan) of [view] whose text is [linkText]. */
fun clickLink(view: TextView, linkText: String) {
    // Throws ClassCastException when the text holds no spans.
    val text = view.text as android.text.Spanned
    val span = text.getSpans(0, text.length, android.text.style.ClickableSpan::class.java)
        .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == linkText }
    span.onClick(view)
}

/** The item view at [position] of [list], scrolled to and laid out. */
fun itemAt(list: androidx.recyclerview.widget.RecyclerView, position: Int): android.view.View {
    list.scrollToPosition(position)
    // The holder exists only after a layout pass, which the looper turns provide.
    TestSupport.waitFor("item $position of the list") { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The row at [from] of [list] bound again to the item at [to], as the list does with a row it recycles. */
@Suppress("UNCHECKED_CAST")
fun recycled(list: androidx.recyclerview.widget.RecyclerView, from: Int, to: Int): android.view.View {
    itemAt(list, from)
    val holder = list.findViewHolderForAdapterPosition(from)!!
    (list.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>).bindViewHolder(holder, to)
    return holder.itemView
}

/** What the backend stand-in answers to GET [path], read as the app's own model [T]. */
inline fun <reified T> catalog(path: String, authorized: Boolean = false): T {
    val body = TestSupport.http(com.welvenor.readerapp.Utility.RequestGen.get(path, authorized))
    // The anonymous TypeToken keeps the full reified type, e.g. List<Comic>, so Gson does not fall
    // back to maps.
    return com.google.gson.Gson().fromJson(body, object : com.google.gson.reflect.TypeToken<T>() {}.type)
}

/** Answers the age check that [activity] shows with a birth date [yearsOld] years (and a day) ago. */
fun passAgeCheck(activity: androidx.fragment.app.FragmentActivity, yearsOld: Long) {
    TestSupport.waitFor("age check") { (activity.supportFragmentManager.findFragmentByTag("ageCheck") as? androidx.fragment.app.DialogFragment)?.isAdded == true }
    val ageCheck = activity.supportFragmentManager.findFragmentByTag("ageCheck") as androidx.fragment.app.DialogFragment
    // One day more than yearsOld years, so a check on whole years counts at least yearsOld.
    val birth = java.time.LocalDate.now().minusYears(yearsOld).minusDays(1)
    // DatePicker months run 0..11 while monthValue runs 1..12.
    ageCheck.requireView().findViewById<android.widget.DatePicker>(R.id.ageDatePicker).updateDate(birth.year, birth.monthValue - 1, birth.dayOfMonth)
    ageCheck.requireView().findViewById<TextView>(R.id.confirmBtn).performClick()
}
