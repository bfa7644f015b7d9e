/*
 * Robolectric tests of prices, of buying single comics and bundles, and of restoring purchases.
 * Before each flow, BillingClient is primed with registerProduct for a price and registerPurchase
 * for something it already holds. completeLaunchedFlow then finishes a purchase the app has
 * launched. The helpers seriesItem, openComic and openBundle set static selections on
 * SeriesController, ComicManager and StoreController from catalog data before starting the
 * matching activity. Each outcome is checked on screen, in backend.purchaseLog, and in the account
 * fetched back through ownedOnBackend.
 */
package com.welvenor.readerapp

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingClient
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.Fragments.ComicViewPageFragment
import com.welvenor.readerapp.Fragments.LastPageFragment
import com.welvenor.readerapp.Fragments.MyBooksFragment
import com.welvenor.readerapp.Fragments.PurchaseSuccessfulFragment
import com.welvenor.readerapp.Fragments.SeriesCategoryFragment
import com.welvenor.readerapp.TestSupport.backend
import com.welvenor.readerapp.TestSupport.fragmentIn
import com.welvenor.readerapp.TestSupport.newAccount
import com.welvenor.readerapp.TestSupport.nextStarted
import com.welvenor.readerapp.TestSupport.signIn
import com.welvenor.readerapp.TestSupport.start
import com.welvenor.readerapp.TestSupport.text
import com.welvenor.readerapp.TestSupport.waitFor
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.AccountResponse
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.ComicBundle
import com.welvenor.readerapp.models.Series
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Prices, buying comics and bundles through the billing stand-in, restoring purchases. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Product ids the tests register with BillingClient: one for a single comic, one for the
     * bundle.
     */
    private val sk002 = "com.welvenor.readerapp.sk002"
    private val bundleSku = "com.welvenor.readerapp.bundle.sk"

    @Before
    fun setUp() = TestSupport.online()

    /**
     * SeriesController.currentSeries is set before the series activity starts. The loop then looks
     * for the "Issue" category list and scrolls to the comic on every pass, so its view holder
     * gets bound. It returns the item view once condition accepts it.
     */
    private fun seriesItem(comicIndex: Int, condition: (View) -> Boolean): View {
        SeriesController.currentSeries = catalog<Series>("/series/1")
        val series = start(SeriesViewActivity::class.java)
        var item: View? = null
        waitFor("series item") {
            val list = series.supportFragmentManager.fragments.filterIsInstance<SeriesCategoryFragment>()
                .firstOrNull { it.name == "Issue" && it.isAdded }?.view?.findViewById<RecyclerView>(R.id.series_recyclerView)
            list?.scrollToPosition(comicIndex)
            item = list?.findViewHolderForAdapterPosition(comicIndex)?.itemView
            item?.let(condition) == true
        }
        return item!!
    }

    /**
     * Fills ComicManager.lastSeriesList and selectedComic before starting the details screen. It
     * waits until the page fragment for comicId is resumed, then returns the activity with that
     * fragment's view. first throws if the series has no comic with that id.
     */
    private fun openComic(comicId: Int): Pair<ComicViewActivity, View> {
        ComicManager.lastSeriesList = ArrayList(catalog<List<Comic>>("/comic/forSeries/V3/1", true))
        ComicManager.selectedComic = ComicManager.lastSeriesList!!.first { it.id == comicId }
        val details = start(ComicViewActivity::class.java)
        waitFor("details") { details.supportFragmentManager.fragments.any { it is ComicViewPageFragment && it.comic.id == comicId && it.isResumed } }
        return details to details.supportFragmentManager.fragments.filterIsInstance<ComicViewPageFragment>().first { it.comic.id == comicId }.requireView()
    }

    /**
     * Selects the first bundle from the discover list before BundleActivity starts.
     */
    private fun openBundle(): BundleActivity {
        StoreController.selectedBundle = catalog<List<ComicBundle>>("/discover/bundles").first()
        return start(BundleActivity::class.java)
    }

    @Test
    fun registeredProductsShowTheirPricesAndUnknownOnesDoNot() {
        val email = newAccount()
        signIn(email)
        // Only sk002 gets a price, so comic 102 shows it while 103 and the bundle have none.
        BillingClient.registerProduct(sk002, "$1.99")
        val priced = seriesItem(1) { it.findViewById<Button>(R.id.purchaseComicButton).text == "$1.99" }
        assertEquals(View.VISIBLE, priced.findViewById<View>(R.id.purchaseComicButton).visibility)
        // Item 2 has no registered product, so its button reads "N/A" and the coming-soon text
        // shows.
        val unknown = seriesItem(2) { it.findViewById<Button>(R.id.purchaseComicButton).text == "N/A" }
        assertEquals(View.VISIBLE, unknown.findViewById<View>(R.id.comingSoonText).visibility)

        val comic = openComic(102).second
        waitFor("comic price") { comic.findViewById<Button>(R.id.purchaseButton).text == "$1.99" }
        assertEquals(View.VISIBLE, openComic(103).second.findViewById<View>(R.id.comicComingSoonText).visibility)

        val bundle = openBundle()
        waitFor("bundle price") { text(bundle, R.id.bundlePurchaseButton) == "Coming Soon!" }

        // Opening the reader on a comic the account has not bought closes the reader, and the
        // backend still lists no purchases.
        val reader = start(ReaderActivity::class.java, Intent(app, ReaderActivity::class.java)
            .putExtra(ComicViewActivity.COMIC_ID, "102").putExtra(ComicViewHolder.SERIES_ID, "1"))
        waitFor("refused: nothing becomes owned unpaid") { reader.isFinishing }
        assertEquals(listOf<Int>(), ownedOnBackend(email))
    }

    @Test
    fun signedOutBuyingAsksToLogIn() {
        // Nobody is signed in. Buying shows the Login Required alert, and its negative button
        // leads to sign-in.
        BillingClient.registerProduct(sk002, "$1.99")
        val (details, view) = openComic(102)
        view.findViewById<Button>(R.id.purchaseButton).performClick()
        waitFor("login required") { latestAlert()?.let { alertTitle(it) == "Login Required" } == true }
        latestAlert()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        nextStarted(details, LoginActivity::class.java)
    }

    private fun ownedOnBackend(email: String): List<Int> =
        AccountResponse.parse(TestSupport.http(AccountResponse.request)).purchases.map { (it as Map<*, *>)["comicID"].toString().toDouble().toInt() }

    @Test
    fun buyingAComicMakesItOwned() {
        BillingClient.registerProduct(sk002, "$1.99")
        val email = newAccount()
        signIn(email)
        val (details, view) = openComic(102)
        view.findViewById<Button>(R.id.purchaseButton).performClick()
        // Signed in, the click opens no alert and goes straight to billing.
        assertEquals(null, latestAlert())
        // completeLaunchedFlow is polled until it returns non-null, that is, until the app has
        // launched a flow that can be completed.
        waitFor("purchase completed") { BillingClient.completeLaunchedFlow() != null }
        nextStarted(details, ComicViewActivity::class.java)
        // The backend log names the account and the product, and the account then owns comic 102.
        assertTrue(backend.purchaseLog.contains("addPurchase $email $sk002"))
        assertEquals(listOf(102), ownedOnBackend(email))
        assertEquals(listOf(102), catalog<List<Comic>>("/mycomics", true).map { it.id })

        val books = start(MyBooksActivity::class.java)
        // The other screens must show the new ownership too: one book in My Books, "Read" in the
        // series list, and the read button on the details page.
        waitFor("My Books lists it") { (fragmentIn(books, R.id.mainFrameLayout) as? MyBooksFragment)?.view?.findViewById<RecyclerView>(R.id.search_recyclerView)?.adapter?.itemCount == 1 }
        seriesItem(1) { it.findViewById<Button>(R.id.purchaseComicButton).text == "Read" }
        val (_, again) = openComic(102)
        waitFor("Read") { again.findViewById<View>(R.id.readComicButton).visibility == View.VISIBLE }
    }

    @Test
    fun buyingTheNextComicFromTheLastPageShowsTheSuccessDialog() {
        BillingClient.registerProduct(sk002, "$1.99")
        signIn(newAccount())
        val reader = start(ReaderActivity::class.java, Intent(app, ReaderActivity::class.java)
            .putExtra(ComicViewActivity.COMIC_ID, "101").putExtra(ComicViewHolder.SERIES_ID, "1"))
        val pager = reader.findViewById<ViewPager2>(R.id.reader_viewpager)
        waitFor("pages") { pager.adapter != null }
        // Jumps without smooth scrolling to the pager's last item, the page that offers the next
        // comic.
        pager.setCurrentItem(pager.adapter!!.itemCount - 1, false)
        waitFor("price") { reader.supportFragmentManager.fragments.filterIsInstance<LastPageFragment>().firstOrNull()?.view?.findViewById<Button>(R.id.readerEndButton)?.text == "$1.99" }
        reader.supportFragmentManager.fragments.filterIsInstance<LastPageFragment>().first().requireView().findViewById<Button>(R.id.readerEndButton).performClick()
        waitFor("purchase completed") { BillingClient.completeLaunchedFlow() != null }
        waitFor("success dialog") { (reader.supportFragmentManager.findFragmentByTag("purchaseSuccessfulDialog") as? DialogFragment)?.dialog?.isShowing == true }
        assertTrue(reader.supportFragmentManager.findFragmentByTag("purchaseSuccessfulDialog") is PurchaseSuccessfulFragment)
    }

    @Test
    fun buyingABundleOwnsAllItsComics() {
        BillingClient.registerProduct(bundleSku, "$2.99")
        val email = newAccount()
        signIn(email)
        val bundle = openBundle()
        // The bundle price shows only after bundleSku is registered; unregistered, it reads
        // "Coming Soon!".
        waitFor("bundle price") { text(bundle, R.id.bundlePurchaseButton) == "$2.99" }
        bundle.findViewById<Button>(R.id.bundlePurchaseButton).performClick()
        waitFor("purchase completed") { BillingClient.completeLaunchedFlow() != null }
        waitFor("success dialog") { (bundle.supportFragmentManager.findFragmentByTag("purchaseSuccessfulDialog") as? DialogFragment)?.dialog?.isShowing == true }
        // One bundle purchase leaves both its comics, 102 and 103, owned on the backend.
        assertEquals(listOf(102, 103), ownedOnBackend(email))
    }

    @Test
    fun aBundleBillingAlreadyHoldsIsOwned() {
        BillingClient.registerProduct(bundleSku, "$2.99")
        // Billing already holds the bundle although nobody is signed in, so the screen shows
        // "Owned" and its button leads to My Books.
        BillingClient.registerPurchase(bundleSku)
        val bundle = openBundle()
        waitFor("owned") { text(bundle, R.id.bundlePurchaseButton) == "Owned" }
        bundle.findViewById<Button>(R.id.bundlePurchaseButton).performClick()
        nextStarted(bundle, MyBooksActivity::class.java)
    }

    @Test
    fun purchasesHeldByBillingAreRestoredToTheBackend() {
        // Billing holds sk003 before sign-in. Opening My Books sends it to the backend as a
        // restore, and comic 103 becomes owned.
        BillingClient.registerPurchase("com.welvenor.readerapp.sk003")
        val email = newAccount()
        signIn(email)
        start(MyBooksActivity::class.java)
        waitFor("restored") { backend.purchaseLog.contains("restorePurchases $email com.welvenor.readerapp.sk003") }
        assertEquals(listOf(103), ownedOnBackend(email))
    }
}
