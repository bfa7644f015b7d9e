/*
 * Robolectric job tests for the store, series, comic-details, bundle, more and search screens,
 * each driving real activities against the backend reached through InkyPenAPI.BASE_URL. A test
 * first places the data a screen reads on shared singletons such as
 * SeriesController.currentSeries, ComicManager.selectedComic or StoreController.selectedBundle,
 * often fetched with catalog. It then opens the screen with start, or keeps an ActivityController
 * when it must pause, destroy or recreate the screen. Navigation is checked through nextStarted,
 * which only reads the intent an activity recorded, so a follow-on screen is started by hand when
 * needed. Loading is awaited with waitFor, and recycled rebinds a row to another item to check
 * that stale labels are reset.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.Fragments.ComicViewPageFragment
import com.welvenor.readerapp.Fragments.SeriesCategoryFragment
import com.welvenor.readerapp.Fragments.SeriesWheelFragment
import com.welvenor.readerapp.TestSupport.backend
import com.welvenor.readerapp.TestSupport.newAccount
import com.welvenor.readerapp.TestSupport.nextStarted
import com.welvenor.readerapp.TestSupport.signIn
import com.welvenor.readerapp.TestSupport.start
import com.welvenor.readerapp.TestSupport.text
import com.welvenor.readerapp.TestSupport.waitFor
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.ComicBundle
import com.welvenor.readerapp.models.Series
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Store, series, comic details, bundle, more and search. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    /**
     * Every test begins from online(), which resets LoginManager, ComicManager and billing state,
     * clears backend.failing, backend.held and the crash list, so anything a test adds there does
     * not leak into the next one.
     */
    @Before
    fun setUp() = TestSupport.online()

    /**
     * Returns the wheel whose header reads title, once its list has an adapter; headers are
     * compared exactly, so a title that matches no wheel times out after ten seconds.
     */
    private fun wheel(store: StoreActivity, title: String): SeriesWheelFragment {
        waitFor("wheel $title") {
            store.supportFragmentManager.fragments.filterIsInstance<SeriesWheelFragment>()
                .any { it.view?.findViewById<TextView>(R.id.headerView)?.text == title && it.view?.findViewById<RecyclerView>(R.id.series_recycler)?.adapter != null }
        }
        // The waitFor above guarantees a match, so first and requireView do not throw here.
        return store.supportFragmentManager.fragments.filterIsInstance<SeriesWheelFragment>().first { it.requireView().findViewById<TextView>(R.id.headerView).text == title }
    }

    @Test
    fun theStoreShowsCarouselBundlesAndOneWheelPerHomeEntry() {
        val store = start(StoreActivity::class.java)
        val carousel = store.findViewById<ViewPager2>(R.id.carouselViewPager)
        // The carousel's adapter fills in asynchronously; four items are expected from the
        // backend's home data.
        waitFor("carousel") { carousel.adapter?.itemCount == 4 }
        // The indicator's dot count is checked separately from the adapter's item count, and the
        // two differ here.
        assertEquals(2, store.findViewById<CircleIndicator>(R.id.carouselIndicator).childCount)
        // A ViewPager2's first child is its internal RecyclerView, which is how the carousel page
        // at position 1 is reached and clicked.
        itemAt(carousel.getChildAt(0) as RecyclerView, 1).findViewById<ImageView>(R.id.carousel_Image).performClick()
        // nextStarted only reads the intent the store recorded and asserts its target class;
        // SeriesViewActivity is not actually started, so the click is checked through
        // SeriesController.currentSeries.
        nextStarted(store, SeriesViewActivity::class.java)
        assertEquals("Star Knights", SeriesController.currentSeries!!.title)

        val bundles = store.findViewById<RecyclerView>(R.id.bundleRecycler)
        waitFor("bundles") { bundles.adapter?.itemCount == 1 }
        val bundle = itemAt(bundles, 0)
        assertEquals("Star Knights Starter Pack", bundle.findViewById<TextView>(R.id.bundleTitle).text)
        bundle.performClick()
        nextStarted(store, BundleActivity::class.java)
        assertEquals(1, StoreController.selectedBundle!!.id)

        // One SeriesWheelFragment is expected per home entry, three in all.
        assertEquals(3, store.supportFragmentManager.fragments.filterIsInstance<SeriesWheelFragment>().size)
        val newest = wheel(store, "New Releases").requireView().findViewById<RecyclerView>(R.id.series_recycler)
        // The order of titles in the New Releases wheel is asserted exactly, so a change in
        // sorting fails this line.
        assertEquals(listOf("Night Harbor", "Star Knights", "Iron Falcon"),
            (0..2).map { itemAt(newest, it).findViewById<TextView>(R.id.storelistitem_text).text.toString() })
        // Row 0 carries the updated label and row 1 the new label but not the free label,
        // according to each series' flags.
        assertEquals(View.VISIBLE, itemAt(newest, 0).findViewById<View>(R.id.updatedLabelView).visibility)
        assertEquals(View.VISIBLE, itemAt(newest, 1).findViewById<View>(R.id.newLabelView).visibility)
        assertEquals(View.INVISIBLE, itemAt(newest, 1).findViewById<View>(R.id.freeLabelView).visibility)
        itemAt(newest, 2).performClick()
        nextStarted(store, SeriesViewActivity::class.java)
        assertEquals("Iron Falcon", SeriesController.currentSeries!!.title)
        // Rebinding row 0, which showed the updated label, to item 2 must hide the label again, so
        // a reused row keeps no stale flag.
        assertEquals(View.INVISIBLE, recycled(newest, 0, 2).findViewById<View>(R.id.updatedLabelView).visibility)

        val action = wheel(store, "Action")
        assertEquals(2, action.requireView().findViewById<RecyclerView>(R.id.series_recycler).adapter!!.itemCount)
        action.requireView().findViewById<TextView>(R.id.moreBtn).performClick()
        // The intent the store recorded for MoreActivity is passed to start, so the more screen
        // receives whatever extras the store put on it.
        val more = start(MoreActivity::class.java, nextStarted(store, MoreActivity::class.java))
        assertEquals("Action", text(more, R.id.moreTitle))
        assertEquals("Back to Store", text(more, R.id.backText))
        val grid = more.findViewById<RecyclerView>(R.id.moreRecycler)
        // The more grid lists the Action wheel's two series, in an order that differs from the New
        // Releases wheel.
        assertEquals(listOf("Iron Falcon", "Star Knights"), (0..1).map { itemAt(grid, it).findViewById<TextView>(R.id.searchResultTitle).text.toString() })
        itemAt(grid, 1).performClick()
        nextStarted(more, SeriesViewActivity::class.java)
        assertEquals(1, SeriesController.currentSeries!!.id)
        // Finishing the store only marks it finishing; the test ends there.
        store.finish()
        assertTrue(store.isFinishing)
    }

    @Test
    fun theBundlesRowIsHiddenWhenThereAreNone() {
        // The backend lives for the whole test JVM, so its bundles are copied before clearing and
        // put back in finally, even when the wait below times out.
        val bundles = backend.bundles.toList()
        backend.bundles.clear()
        try {
            val store = start(StoreActivity::class.java)
            // With no bundles, both the title and the list must be GONE rather than just empty.
            waitFor("bundles row hidden") {
                store.findViewById<View>(R.id.bundlesTitleView).visibility == View.GONE && store.findViewById<View>(R.id.bundleRecycler).visibility == View.GONE
            }
        } finally {
            backend.bundles.addAll(bundles)
        }
    }

    @Test
    fun aStoreLeftBeforeItsWheelsHadTheirSeriesIsNoCrash() {
        // While /discover/series is listed in backend.held, the wheels are created without their
        // series, and the store is then torn down while they wait.
        backend.held.add("/discover/series")
        // buildActivity keeps the controller so the activity can be paused, stopped and destroyed
        // by hand, which start does not allow.
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup()
        waitFor("wheels") { store.get().supportFragmentManager.fragments.count { it is SeriesWheelFragment && it.isResumed } == 3 }
        store.pause().stop().destroy()
        backend.held.clear()
        // Clearing held and settling for half a second lets any outstanding answers land on the
        // destroyed wheels.
        TestSupport.settle()
        // Exceptions thrown on the network's callback threads are collected by the handler
        // online() installed; any of them fails this assertion.
        assertEquals(listOf<Throwable>(), TestSupport.crashes)
    }

    @Test
    fun theStoreStillOpensWhenTheHomeRequestFails() {
        // backend.failing makes /home fail for this test only, since online() clears it before the
        // next one; the scroll view must still become visible.
        backend.failing.add("/home")
        val store = start(StoreActivity::class.java)
        waitFor("store shown") { store.findViewById<View>(R.id.mainScrollView).visibility == View.VISIBLE }
    }

    /**
     * The series screen is given its series through SeriesController.currentSeries, as the store's
     * click does, fetched from the backend with catalog.
     */
    private fun openSeries(id: Int): SeriesViewActivity {
        SeriesController.currentSeries = catalog<Series>("/series/$id")
        return start(SeriesViewActivity::class.java)
    }

    private fun category(series: SeriesViewActivity, name: String): RecyclerView {
        // Category fragments are added asynchronously; the wait ends once the fragment with that
        // exact name is added, and its recycler is returned.
        waitFor("category $name") { series.supportFragmentManager.fragments.filterIsInstance<SeriesCategoryFragment>().any { it.name == name && it.isAdded } }
        return series.supportFragmentManager.fragments.filterIsInstance<SeriesCategoryFragment>().first { it.name == name }
            .requireView().findViewById(R.id.series_recyclerView)
    }

    @Test
    fun aSeriesListsItsComicsByBookType() {
        // sourceScreen decides the back label, checked as "Back to Store" below.
        GoBackManager.sourceScreen = "Store"
        val series = openSeries(1)
        assertEquals("Back to Store", text(series, R.id.backText))
        val issues = category(series, "Issue")
        assertEquals(3, issues.adapter!!.itemCount)
        assertEquals(1, category(series, "Collection").adapter!!.itemCount)

        // Row 0 is comic 101: free, so it shows the free label and a Read button without any
        // purchase.
        val free = itemAt(issues, 0)
        assertEquals("Star Knights #1", free.findViewById<TextView>(R.id.comicName).text)
        assertEquals("09/01 - 2026", free.findViewById<TextView>(R.id.comicDate).text)
        // With no ownership and no progress, only the page count is shown, in contrast to the "2 /
        // 3 pages" form for an owned comic with progress.
        assertEquals("2 pages", free.findViewById<TextView>(R.id.comicPageProgressText).text)
        assertEquals(View.VISIBLE, free.findViewById<View>(R.id.freeLabelView).visibility)
        assertEquals("Read", free.findViewById<Button>(R.id.purchaseComicButton).text)
        val notOwned = itemAt(issues, 1)
        // Row 1 is comic 102, new and not owned: it shows the coming-soon text in place of the
        // purchase button.
        assertEquals(View.VISIBLE, notOwned.findViewById<View>(R.id.newLabelView).visibility)
        assertEquals(View.VISIBLE, notOwned.findViewById<View>(R.id.comingSoonText).visibility)
        assertEquals(View.INVISIBLE, notOwned.findViewById<View>(R.id.purchaseComicButton).visibility)

        // The sort button flips the list's LinearLayoutManager to reverseLayout rather than
        // reordering the data.
        series.supportFragmentManager.fragments.filterIsInstance<SeriesCategoryFragment>().first { it.name == "Issue" }
            .requireView().findViewById<ImageView>(R.id.sortButton).performClick()
        assertTrue((issues.layoutManager as LinearLayoutManager).reverseLayout)

        // notOwned is the row view taken before sorting; clicking it selects comic 102 on
        // ComicManager and records a start of the details screen.
        notOwned.performClick()
        nextStarted(series, ComicViewActivity::class.java)
        assertEquals(102, ComicManager.selectedComic!!.id)
        // The free comic's Read button goes straight to the reader, passing comic and series ids
        // as strings, "101" and "1".
        free.findViewById<Button>(R.id.purchaseComicButton).performClick()
        val read = nextStarted(series, ReaderActivity::class.java)
        assertEquals("101", read.getStringExtra(ComicViewActivity.COMIC_ID))
        assertEquals("1", read.getStringExtra(ComicViewHolder.SERIES_ID))

        // Row 0, bound to the free comic, is rebound to item 2: the free label and the row
        // background must both be cleared.
        val paid = recycled(issues, 0, 2)
        assertEquals(View.INVISIBLE, paid.findViewById<View>(R.id.freeLabelView).visibility)
        assertEquals(null, paid.findViewById<View>(R.id.seriesItemLayout).background)
        // Row 1, which showed new and coming soon, is rebound to the free item 0: new is hidden,
        // the button returns and coming soon is GONE.
        val freeAgain = recycled(issues, 1, 0)
        assertEquals(View.INVISIBLE, freeAgain.findViewById<View>(R.id.newLabelView).visibility)
        assertEquals(View.VISIBLE, freeAgain.findViewById<View>(R.id.purchaseComicButton).visibility)
        assertEquals(View.GONE, freeAgain.findViewById<View>(R.id.comingSoonText).visibility)
    }

    @Test
    fun anOwnedComicShowsItsProgressAndRead() {
        val email = newAccount()
        // Records comic 102 as purchased under a product id for this fresh account, directly on
        // the backend.
        backend.account(email)!!.purchases[102] = "com.welvenor.readerapp.sk002"
        signIn(email)
        val userId = backend.account(email)!!.userid
        // The progress record is the app's UserComicData model turned into JSON, with the
        // account's userid read after sign-in, so the series screen reads it back in the app's own
        // format.
        backend.account(email)!!.progress[102] = com.google.gson.Gson().toJsonTree(com.welvenor.readerapp.models.UserComicData(userId, 102, 2, null)).asJsonObject
        val issues = category(openSeries(1), "Issue")
        val owned = itemAt(issues, 1)
        // An owned comic with progress shows the progress form of the page text and a Read button.
        assertEquals("2 / 3 pages", owned.findViewById<TextView>(R.id.comicPageProgressText).text)
        assertEquals("Read", owned.findViewById<Button>(R.id.purchaseComicButton).text)
        // Rebinding the free row 0 to owned item 1 must show the progress bar and hide the book
        // type.
        val recycledOwned = recycled(issues, 0, 1)
        assertEquals(View.VISIBLE, recycledOwned.findViewById<View>(R.id.seriesProgressBar).visibility)
        assertEquals(View.GONE, recycledOwned.findViewById<View>(R.id.comicType).visibility)
    }

    @Test
    fun aFailedSeriesLoadShowsTheAlertThatClosesTheScreen() {
        // The series is fetched while still online, since catalog needs the backend; going offline
        // afterwards makes only the screen's own load fail.
        SeriesController.currentSeries = catalog<Series>("/series/1")
        TestSupport.offline()
        val series = start(SeriesViewActivity::class.java)
        waitFor("alert") { latestAlert()?.let { alertTitle(it) == "Series not available" } == true }
        // The alert's negative button is what closes the series screen.
        latestAlert()!!.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("closed") { series.isFinishing }
    }

    private fun comicDetails(seriesId: Int, comicId: Int): ActivityController<ComicViewActivity> {
        // The list is fetched with an authorized request and copied into an ArrayList;
        // selectedComic must be an element of it, found by id, or first throws.
        ComicManager.lastSeriesList = ArrayList(catalog<List<Comic>>("/comic/forSeries/V3/$seriesId", true))
        ComicManager.selectedComic = ComicManager.lastSeriesList!!.first { it.id == comicId }
        // The controller is returned so that a test can recreate the activity; openComic keeps
        // only the activity.
        return Robolectric.buildActivity(ComicViewActivity::class.java).setup()
    }

    private fun openComic(seriesId: Int, comicId: Int): ComicViewActivity = comicDetails(seriesId, comicId).get()

    private fun page(activity: ComicViewActivity, comicId: Int): View {
        waitFor("details of $comicId") {
            // ViewPager2 creates page fragments asynchronously, so the wait ends once the fragment
            // for that comic is resumed.
            activity.supportFragmentManager.fragments.filterIsInstance<ComicViewPageFragment>().any { it.comic.id == comicId && it.isResumed }
        }
        return activity.supportFragmentManager.fragments.filterIsInstance<ComicViewPageFragment>().first { it.comic.id == comicId }.requireView()
    }

    @Test
    fun comicDetailsShowTheChosenComicAndMoveBetweenComics() {
        val details = openComic(1, 102)
        val pager = details.findViewById<ViewPager2>(R.id.comicPager)
        val view = page(details, 102)
        // The pager opens at the selected comic's position in lastSeriesList; comic 102 is at
        // position 1, between 101 and 103.
        assertEquals(1, pager.currentItem)
        assertEquals("Star Knights", view.findViewById<TextView>(R.id.seriesTitleComicView).text)
        assertEquals("Star Knights #2", view.findViewById<TextView>(R.id.comicNameComicView).text)
        assertEquals("10/01 - 2026", view.findViewById<TextView>(R.id.comicReleaseDateView).text)
        assertEquals("4", view.findViewById<TextView>(R.id.comicPagesCountView).text)
        assertEquals("Welvenor Comics", view.findViewById<TextView>(R.id.publisherName).text)
        assertEquals("Action", (view.findViewById<LinearLayout>(R.id.genresLayout).getChildAt(0) as TextView).text)
        val more = view.findViewById<TextView>(R.id.comicDescriptionReadMoreButton)
        more.performClick()
        assertEquals("SHOW LESS", more.text)
        // Expanding the description lifts its maxLines to Int.MAX_VALUE, and a second click
        // restores the collapsed label.
        assertEquals(Int.MAX_VALUE, view.findViewById<TextView>(R.id.comicDescription).maxLines)
        more.performClick()
        assertEquals("READ MORE...", more.text)
        // Comic 102's creators tab is clickable, while comic 103's is not, as checked below.
        assertTrue(view.findViewById<TabLayout>(R.id.comicViewTab).getTabAt(1)!!.view.isClickable)
        assertEquals(View.GONE, view.findViewById<View>(R.id.purchaseButton).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.comicComingSoonText).visibility)

        // The next and previous arrows move the pager by one position, from 1 to 2 and back.
        view.findViewById<ImageView>(R.id.nextThumb).performClick()
        assertEquals(2, pager.currentItem)
        val last = page(details, 103)
        assertFalse(last.findViewById<TabLayout>(R.id.comicViewTab).getTabAt(1)!!.view.isClickable)
        last.findViewById<ImageView>(R.id.prevArrow).performClick()
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun comicDetailsComeBackAfterARecreate() {
        val controller = comicDetails(1, 102)
        page(controller.get(), 102)
        // recreate destroys and rebuilds the activity, so the page must be looked up again through
        // controller.get().
        controller.recreate()
        assertEquals("Star Knights #2", page(controller.get(), 102).findViewById<TextView>(R.id.comicNameComicView).text)
    }

    @Test
    fun comicDetailsWithoutTheirSeriesShowWhy() {
        // Here /series/1 fails on an answering server; below, going offline gives the connection
        // alert, so the two failures lead to different alerts.
        backend.failing.add("/series/1")
        openComic(1, 102)
        waitFor("server alert") { latestAlert()?.let { alertTitle(it) == "Server did not respond!" } == true }
        TestSupport.offline()
        // The second screen reuses the ComicManager state that comicDetails set above.
        start(ComicViewActivity::class.java)
        waitFor("connection alert") { latestAlert()?.let { alertTitle(it) == "Connection failed." } == true }
    }

    @Test
    fun theCreatorsTabListsEachPagesCreatorsTwoToARow() {
        val details = openComic(1, 102)
        val opened = page(details, 102)
        opened.findViewById<TabLayout>(R.id.comicViewTab).getTabAt(1)!!.select()
        // The creators frame holds one TableLayout, with up to two creators per row in a left and
        // a right slot.
        val openedTable = (opened.findViewById<View>(R.id.creatorsFrameLayout) as android.view.ViewGroup).getChildAt(0) as TableLayout
        // Comic 102 has a single row, whose creator is in the left slot.
        assertEquals(1, openedTable.childCount)
        assertEquals("Ada Brenn", openedTable.getChildAt(0).findViewById<TextView>(R.id.leftCreatorNameView).text)
        opened.findViewById<ImageView>(R.id.prevArrow).performClick()
        val view = page(details, 101)
        view.findViewById<TabLayout>(R.id.comicViewTab).getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.creatorsFrameLayout).visibility)
        val table = (view.findViewById<View>(R.id.creatorsFrameLayout) as android.view.ViewGroup).getChildAt(0) as TableLayout
        // Comic 101's creators fill two rows: a full first row with a right-hand name, and a
        // second row beginning with the colorist.
        assertEquals(2, table.childCount)
        assertEquals("Tomas Vell", table.getChildAt(0).findViewById<TextView>(R.id.rightCreatorNameView).text)
        assertEquals("Colorist", table.getChildAt(1).findViewById<TextView>(R.id.leftCreatorRoleView).text)
    }

    @Test
    fun aSignedInReaderGetsReadOnAFreeComic() {
        // The account is verified by newAccount and signed in through LoginManager before the
        // details screen opens.
        signIn(newAccount())
        val details = openComic(1, 101)
        val view = page(details, 101)
        // The Read button appears only once the signed-in state has been applied asynchronously,
        // so it is awaited rather than asserted at once.
        waitFor("Read") { view.findViewById<View>(R.id.readComicButton).visibility == View.VISIBLE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.unownedComicButtonLayout).visibility)
        view.findViewById<Button>(R.id.readComicButton).performClick()
        assertEquals("101", nextStarted(details, ReaderActivity::class.java).getStringExtra(ComicViewActivity.COMIC_ID))
    }

    @Test
    fun aBundleShowsItsComicsAndOpensThem() {
        // The bundle comes from the backend's first entry, as the store's bundle row would hand it
        // over.
        StoreController.selectedBundle = catalog<List<ComicBundle>>("/discover/bundles").first()
        val bundle = start(BundleActivity::class.java)
        assertEquals("Star Knights Starter Pack", text(bundle, R.id.bundleViewTitle))
        assertEquals("The first two issues of Star Knights.", text(bundle, R.id.bundleViewDescription))
        val grid = bundle.findViewById<RecyclerView>(R.id.bundleComicsRecycler)
        waitFor("bundle comics") { grid.adapter?.itemCount == 2 }
        // The includes header counts the bundle's comics, so it is checked only after the list has
        // its two items.
        assertEquals("Includes (2 books)", text(bundle, R.id.bundleIncludesHeader))
        assertEquals("Issue", itemAt(grid, 1).findViewById<TextView>(R.id.bundleBookType).text)
        // Item 1 of the bundle grid is comic 103; clicking it selects the comic on ComicManager.
        itemAt(grid, 1).performClick()
        nextStarted(bundle, ComicViewActivity::class.java)
        assertEquals(103, ComicManager.selectedComic!!.id)
    }

    @Test
    fun aBundleWhoseComicsTheServerRefusesShowsTheServerAlert() {
        StoreController.selectedBundle = catalog<List<ComicBundle>>("/discover/bundles").first()
        // Only the bundle's comic list fails, so the bundle screen opens and then shows the server
        // alert.
        backend.failing.add("/comic/forBundle/1")
        start(BundleActivity::class.java)
        waitFor("alert") { latestAlert()?.let { alertTitle(it) == "Server did not respond!" } == true }
    }

    /**
     * Types the query and presses the search button, as a user would.
     */
    private fun search(activity: SearchActivity, query: String) {
        activity.findViewById<EditText>(R.id.searchTextBox).setText(query)
        activity.findViewById<Button>(R.id.searchButton).performClick()
    }

    @Test
    fun searchShowsTheMatchingSeries() {
        val activity = start(SearchActivity::class.java)
        val grid = activity.findViewById<RecyclerView>(R.id.search_recyclerView)
        search(activity, "star knights")
        waitFor("results") { grid.adapter?.itemCount == 1 }
        // The backend logs each request; the space in the query is sent as "+", as form encoding
        // gives.
        assertTrue(backend.requests.contains("GET /search?query=star+knights"))
        // The search term is echoed wrapped in spaced quotes.
        assertEquals(" \" star knights \" ", text(activity, R.id.searchTermTextView))
        val result = itemAt(grid, 0)
        assertEquals("Star Knights", result.findViewById<TextView>(R.id.searchResultTitle).text)
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.newLabelViewMore).visibility)
        result.performClick()
        nextStarted(activity, SeriesViewActivity::class.java)
        assertEquals(1, SeriesController.currentSeries!!.id)

        // The search button stays disabled while a search runs, so the next search must wait for
        // it to come back.
        waitFor("form back") { activity.findViewById<Button>(R.id.searchButton).isEnabled }
        search(activity, "i")
        waitFor("three results") { grid.adapter?.itemCount == 3 }
        // Rebinding row 1 to item 2 must leave the updated label hidden.
        assertEquals(View.INVISIBLE, recycled(grid, 1, 2).findViewById<View>(R.id.updatedLabelViewMore).visibility)
        // After two searches the grid still has a single item decoration, so a new search does not
        // add another.
        assertEquals(1, grid.itemDecorationCount)
        waitFor("form back") { activity.findViewById<Button>(R.id.searchButton).isEnabled }
        search(activity, "nothing like this")
        waitFor("no results") { grid.adapter?.itemCount == 0 }
        activity.finish()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedSearchShowsTheConnectionAlertAndGivesTheFormBack() {
        val activity = start(SearchActivity::class.java)
        // Going offline after the screen opened makes only the search request fail.
        TestSupport.offline()
        search(activity, "star")
        waitFor("alert") { latestAlert()?.let { alertTitle(it) == "Connection failed." } == true }
        // After a failure the form is enabled again, so the user can retry.
        assertTrue(activity.findViewById<Button>(R.id.searchButton).isEnabled)
        assertTrue(activity.findViewById<EditText>(R.id.searchTextBox).isEnabled)

        // online() resets the base URL along with backend.failing, so /search is marked failing
        // only after it.
        TestSupport.online()
        backend.failing.add("/search")
        search(activity, "star")
        waitFor("server alert") { latestAlert()?.let { alertTitle(it) == "Server did not respond!" } == true }
        assertTrue(activity.findViewById<Button>(R.id.searchButton).isEnabled)
        // After the server error the progress bar is hidden again, not left spinning.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.searchProgressBar).visibility)
    }
}
