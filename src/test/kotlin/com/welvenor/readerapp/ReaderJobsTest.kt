/*
 * Robolectric tests of ReaderActivity: loading page images, surviving a recreate, server errors,
 * refusing comics the user may not read, the tutorial, and tapping to show or hide the menus. They
 * also cover closing, saving reading progress, and the last page. read and readIntent start the
 * reader with the comic and series ids as strings. lastPage jumps the pager to its final item,
 * where a LastPageFragment sits. The backend's held and failing sets delay or break single paths,
 * to test late answers and errors.
 */
package com.welvenor.readerapp

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingClient
import com.otaliastudios.zoom.ZoomImageView
import com.welvenor.readerapp.Fragments.LastPageFragment
import com.welvenor.readerapp.Fragments.ReaderPageFragment
import com.welvenor.readerapp.TestSupport.backend
import com.welvenor.readerapp.TestSupport.newAccount
import com.welvenor.readerapp.TestSupport.nextStarted
import com.welvenor.readerapp.TestSupport.signIn
import com.welvenor.readerapp.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Reading a comic: pages, tutorial and menus, progress, last page. */
@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.online()

    /**
     * Both ids go into the intent as strings, matching the string extras read elsewhere.
     */
    private fun readIntent(comicId: Int, seriesId: Int) = Intent(app, ReaderActivity::class.java)
        .putExtra(ComicViewActivity.COMIC_ID, comicId.toString()).putExtra(ComicViewHolder.SERIES_ID, seriesId.toString())

    private fun read(comicId: Int, seriesId: Int): ReaderActivity = TestSupport.start(ReaderActivity::class.java, readIntent(comicId, seriesId))

    private fun pager(reader: ReaderActivity) = reader.findViewById<ViewPager2>(R.id.reader_viewpager)

    /**
     * Waits for the adapter, jumps to its last item without animation, then waits until a
     * LastPageFragment is resumed before returning it.
     */
    private fun lastPage(reader: ReaderActivity): LastPageFragment {
        waitFor("pages") { pager(reader).adapter != null }
        pager(reader).setCurrentItem(pager(reader).adapter!!.itemCount - 1, false)
        waitFor("last page") { reader.supportFragmentManager.fragments.any { it is LastPageFragment && it.isResumed } }
        return reader.supportFragmentManager.fragments.filterIsInstance<LastPageFragment>().first()
    }

    @Test
    fun aFreeComicIsReadPageByPageSignedOut() {
        val reader = read(101, 1)
        // Comic 101 gives four pager items, and the last of them is the last page.
        waitFor("pages") { pager(reader).adapter?.itemCount == 4 }
        // Waits until exactly three page fragments have an image, one for each item before the
        // last page.
        waitFor("page images") {
            reader.supportFragmentManager.fragments.filterIsInstance<ReaderPageFragment>().count {
                it.view?.findViewById<ZoomImageView>(R.id.BookModeImage)?.drawable != null
            } == 3
        }
        assertTrue(backend.requests.any { it.startsWith("GET /comic/101/page/2") })
        // Pages are fetched per index, and images are loaded from a URL that carries a signature
        // query parameter.
        assertTrue(backend.requests.any { it.startsWith("GET /images/page-101-2.png?signature=") })
    }

    @Test
    fun theReaderComesBackWithItsPagesAfterARecreate() {
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, readIntent(101, 1)).setup()
        lastPage(controller.get())
        controller.recreate()
        // After the recreate the pages load again, and the last page can still be reached.
        waitFor("pages again") { pager(controller.get()).adapter?.itemCount == 4 }
        lastPage(controller.get())
    }

    @Test
    fun aPageTheServerRefusesShowsTheServerAlert() {
        // A failure on the first page's request is enough to raise the server alert.
        backend.failing.add("/comic/101/page/0")
        read(101, 1)
        waitFor("alert") { latestAlert()?.let { alertTitle(it) == "Server did not respond!" } == true }
    }

    @Test
    fun closingTheReaderBeforeTheLastPageHasItsSeriesIsNoCrash() {
        // The series list stays unanswered while the reader reaches its last page and is
        // destroyed. The answer then arrives after destroy, and crashes must stay empty.
        backend.held.add("/comic/forSeries/V3/1")
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, readIntent(101, 1)).setup()
        lastPage(controller.get())
        controller.pause().stop().destroy()
        backend.held.clear()
        TestSupport.settle()
        assertEquals(listOf<Throwable>(), TestSupport.crashes)
    }

    @Test
    fun aComicNeitherFreeNorOwnedIsRefused() {
        // Comic 102 is neither free nor owned by the new account, so the reader shows the toast
        // and finishes.
        signIn(newAccount())
        val reader = read(102, 1)
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Comic Data not available" }
        assertTrue(reader.isFinishing)

        // A failing page list for free comic 101 gives the same toast and finish. The toast is
        // reset first, so the wait cannot match the earlier toast.
        backend.failing.add("/comic/101/pages")
        ShadowToast.reset()
        val failed = read(101, 1)
        waitFor("server error") { ShadowToast.getTextOfLatestToast() == "Comic Data not available" }
        assertTrue(failed.isFinishing)
    }

    @Test
    fun theTutorialHidesForGoodAndATapTogglesTheMenus() {
        val reader = read(101, 1)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.tutorial).visibility)
        reader.findViewById<ImageView>(R.id.tutorialImage).performClick()
        assertEquals(View.GONE, reader.findViewById<View>(R.id.tutorial).visibility)
        // A new reader opens with the tutorial hidden, because dismissing it is stored.
        assertEquals(View.GONE, read(101, 1).findViewById<View>(R.id.tutorial).visibility)

        val menu = reader.findViewById<View>(R.id.reader_menu)
        waitFor("page image") {
            reader.supportFragmentManager.fragments.filterIsInstance<ReaderPageFragment>().any { it.view?.findViewById<ZoomImageView>(R.id.BookModeImage)?.drawable != null }
        }
        val page = reader.supportFragmentManager.fragments.filterIsInstance<ReaderPageFragment>()
            .first { it.view?.findViewById<ZoomImageView>(R.id.BookModeImage)?.drawable != null }.requireView().findViewById<ZoomImageView>(R.id.BookModeImage)
        // A down and an up at the same point, 10 ms apart, make one tap on the page image.
        fun tap() {
            val t = SystemClock.uptimeMillis()
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
        // Menus start hidden: the bottom menu is moved down by 200, and later the top one is moved
        // up by 200.
        assertEquals(200f, menu.translationY)
        tap()
        waitFor("menus shown") { menu.translationY == 0f }
        tap()
        waitFor("menus hidden") { menu.translationY == 200f && reader.findViewById<View>(R.id.reader_menutop).translationY == -200f }
    }

    @Test
    fun closingTheReaderLeavesItOrGoesToMyBooks() {
        val reader = read(101, 1)
        reader.findViewById<Button>(R.id.readerCloseButton).performClick()
        nextStarted(reader, MyBooksActivity::class.java)
        val second = Robolectric.buildActivity(ReaderActivity::class.java, reader.intent).setup().get()
        // Not being the task root makes the close text finish the reader, instead of opening My
        // Books as the first close did.
        shadowOf(second).setIsTaskRoot(false)
        second.findViewById<TextView>(R.id.readerCloseText).performClick()
        assertTrue(second.isFinishing)
    }

    @Test
    fun turningPagesSavesTheProgressAndReopeningResumes() {
        val email = newAccount()
        signIn(email)
        val reader = read(101, 1)
        waitFor("pages") { pager(reader).adapter?.itemCount == 4 }
        assertEquals(0, pager(reader).currentItem)
        // Moving to index 2 sends a PATCH for the user, and the backend stores readingProgress 2
        // for comic 101.
        pager(reader).setCurrentItem(2, false)
        val userId = backend.account(email)!!.userid
        waitFor("progress sent") { backend.account(email)!!.progress[101]?.get("readingProgress")?.asInt == 2 }
        assertTrue(backend.requests.contains("PATCH /mycomics/$userId"))

        val again = read(101, 1)
        // A new reader for the same comic opens at saved page 2, not at 0.
        waitFor("resumed at the saved page") { pager(again).adapter?.itemCount == 4 && pager(again).currentItem == 2 }
    }

    @Test
    fun theLastPageOffersTheNextComic() {
        // The next comic's product gets a price, so the last-page button shows it.
        BillingClient.registerProduct("com.welvenor.readerapp.sk002", "$1.99")
        val reader = read(101, 1)
        val last = lastPage(reader).requireView()
        waitFor("next comic") { last.findViewById<TextView>(R.id.readerEndTitle).text == "Star Knights #2" }
        assertEquals("Get the next Issue", last.findViewById<TextView>(R.id.readerEndHeader).text)
        assertEquals("10/01 - 2026", last.findViewById<TextView>(R.id.readerEndDate).text)
        waitFor("price") { last.findViewById<Button>(R.id.readerEndButton).text == "$1.99" }
    }

    @Test
    fun theLastPageOfAnOwnedComicOpensTheNextOne() {
        val email = newAccount()
        // The account owns comic 102, so the last-page button opens the reader on 102 instead of
        // starting a purchase.
        backend.account(email)!!.purchases[102] = "com.welvenor.readerapp.sk002"
        signIn(email)
        val reader = read(101, 1)
        val last = lastPage(reader).requireView()
        waitFor("next comic") { last.findViewById<TextView>(R.id.readerEndTitle).text == "Star Knights #2" }
        last.findViewById<Button>(R.id.readerEndButton).performClick()
        assertEquals("102", nextStarted(reader, ReaderActivity::class.java).getStringExtra(ComicViewActivity.COMIC_ID))
    }

    @Test
    fun afterTheSeriesLastComicTheEndViewLeadsToTheStore() {
        val email = newAccount()
        // Comic 104 is owned and has no next comic, so the end view shows and the next-comic
        // button is hidden.
        backend.account(email)!!.purchases[104] = "com.welvenor.readerapp.skvol1"
        signIn(email)
        val reader = read(104, 1)
        val last = lastPage(reader).requireView()
        waitFor("end view") { last.findViewById<View>(R.id.reachedEnd).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, last.findViewById<View>(R.id.readerEndButton).visibility)
        last.findViewById<ImageView>(R.id.searchIcon).performClick()
        nextStarted(reader, SearchActivity::class.java)
        last.findViewById<ImageView>(R.id.myBooksIcon).performClick()
        nextStarted(reader, MyBooksActivity::class.java)
        last.findViewById<ImageView>(R.id.storeIcon).performClick()
        nextStarted(reader, StoreActivity::class.java)
        // The tutorial was never dismissed in this test, so the stored flag is still false.
        assertFalse(app.getSharedPreferences("com.welvenor.androidApp.tutorial", Context.MODE_PRIVATE).getBoolean("TUTORIAL_COMPLETE", false))
    }
}
