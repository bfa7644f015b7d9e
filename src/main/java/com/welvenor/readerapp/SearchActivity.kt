/*
 * Runs a series search from a button tap or the keyboard's search action. The search shows a
 * spinner and sends an OkHttp GET to the search endpoint, with or without authorization as
 * LoginManager decides. The JSON reply is parsed into SearchResult objects, kept in
 * SearchController and shown in a three-column grid through SearchAdapter. The isSearching flag
 * links the request to the grid's layout manager, which swaps the spinner back for the results
 * after the first finished layout. Both the error paths and the success path call locker.reEnable.
 */
package com.welvenor.readerapp

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Controllers.SearchController
import com.welvenor.readerapp.Utility.ActivityExtensions.addGoToStoreOnBack
import com.welvenor.readerapp.Utility.ActivityLocker
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.EditTextExtensions.initKeyboardHiding
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.SearchResult

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SearchActivity : AppCompatActivity() {
    /**
     * Set when a search starts. It is cleared by an error path or by the first finished grid
     * layout, so the spinner-to-results swap happens once per search.
     */
    var isSearching = false
    private val client = OkHttpClient()
    private val locker = ActivityLocker(this)
    /**
     * Both views are bound in onStart, so search and its callbacks must not touch them before the
     * first onStart.
     */
    lateinit var progressbar: ProgressBar
    lateinit var searchScroller: ScrollView

    override fun onStart() {
        super.onStart()
        progressbar = findViewById(R.id.searchProgressBar)
        searchScroller = findViewById(R.id.searchScrollView)
    }

    override fun onResume() {
        super.onResume()
        InkyPenAPI.loadState(this)
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        overridePendingTransition(
            R.anim.fade_in_activity,
            R.anim.replace_anim
        )

        setContentView(R.layout.activity_search)
        val searchButton: Button = findViewById(R.id.searchButton)
        val searchInput: EditText = findViewById(R.id.searchTextBox)

        locker.viewsToDisable = (listOf(searchInput))

        searchButton.setOnClickListener {
            locker.disableForAction(searchButton) { makeSearch(searchInput.text.toString()) }
        }


        // Only IME_ACTION_SEARCH is handled, and it is consumed by returning true. Any other
        // action returns false, so the default handling still runs.
        searchInput.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                locker.disableForAction(searchButton) { makeSearch(searchInput.text.toString()) }
                v.clearFocus()
                hideKeyboard(searchInput)
                true
            } else {
                false
            }
        }

        searchInput.initKeyboardHiding(this)

        addGoToStoreOnBack()
        locker.disableBackOnAction()

    }

    fun hideKeyboard(view: View) {
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun finish() {
        super.finish()
        // Repeats the opening transition on exit so leaving the screen animates the same way.
        overridePendingTransition(
            R.anim.fade_in_activity,
            R.anim.replace_anim
        )
    }

    override fun onPause() {
        super.onPause()
        // Records this screen for GoBackManager whenever the activity leaves the foreground;
        // onStop writes the same value again.
        GoBackManager.sourceScreen = "Search"
    }

    override fun onStop() {
        super.onStop()
        GoBackManager.sourceScreen = "Search"
    }


    fun makeSearch(query: String) {
            search(query)
    }

    fun search(query: String) {
        isSearching = true
        val activity: SearchActivity = this
        val searchRecyclerView = findViewById<RecyclerView>(R.id.search_recyclerView)
        // Hides the old results and drops the old adapter so stale rows never show while the
        // spinner runs.
        searchScroller.visibility = View.INVISIBLE
        progressbar.visibility = View.VISIBLE
        searchRecyclerView.adapter = null
        // The first lambda sends the query with authorization and the second sends it without;
        // LoginManager decides which one runs.
        LoginManager.checkAuthorized(activity, {
            runSearchQuery(query, true)
        }, {
            runSearchQuery(query, false)
        })
        SearchController.lastSearchQuery = query
        // Wraps the query in quotes and spaces, so cats is shown as " cats ".
        val searchTerm = " \" ${SearchController.lastSearchQuery} \" "
        findViewById<TextView>(R.id.searchTermTextView).visibility =View.VISIBLE
        findViewById<TextView>(R.id.searchTermTextView).text = searchTerm

    }

    fun runSearchQuery(query: String, authorized: Boolean) {
        val activity: SearchActivity = this
        val searchRecyclerView = findViewById<RecyclerView>(R.id.search_recyclerView)
        // Uses form-style encoding: spaces become plus signs and reserved characters are
        // percent-escaped, so dark night & day goes out as dark+night+%26+day.
        var queryPlus: String = URLEncoder.encode(query, "UTF-8")
        println("input query: $query")
        var request: Request = RequestGen.get("/search?query=$queryPlus", authorized)
        println("Searching...")
        // enqueue runs these callbacks on OkHttp's background thread, which is why every view
        // change below goes through runOnUiThread.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            // On a network failure, restores the result area, hides the spinner, unlocks the input
            // and shows the error.
            override fun onFailure(call: Call, e: IOException) {
                println("Nope. Couldn't search.")
                runOnUiThread {
                    isSearching = false
                    progressbar.visibility = View.INVISIBLE
                    searchScroller.visibility = View.VISIBLE
                    locker.reEnable()
                    AlertGen.unkownError(activity, e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is kept as a string for both the log and
                // the parse.
                val body = response.body?.string()
                println("Code" + response.code)
                println("SEARCH body: $body")
                // Any status other than 200, even another 2xx, takes the error path, and so does a
                // null or blank body. The status code is passed to the alert, so a 200 with an
                // empty body alerts with code 200.
                if (response.code != 200 || body.isNullOrBlank()) {
                    runOnUiThread {
                        isSearching = false
                        progressbar.visibility = View.INVISIBLE
                        searchScroller.visibility = View.VISIBLE
                        locker.reEnable()
                        AlertGen.unkownError(activity, response.code)
                    }
                    return
                }
                var gson = GsonBuilder().create()
                var resultList: List<SearchResult> =
                    gson.fromJson(body, object : TypeToken<List<SearchResult>>() {}.type)
                // The list is stored before switching threads, so SearchController holds the same
                // list the adapter below shows.
                SearchController.lastSearchResultList = resultList
                activity.runOnUiThread {
                    // Reveal the results once the grid has laid out
                    searchRecyclerView.layoutManager =
                        object : GridLayoutManager(activity, 3) {
                            // Called after every layout pass. The isSearching check limits the
                            // reveal to the first pass after a search, so later layouts, such as
                            // those from scrolling, leave the views alone.
                            override fun onLayoutCompleted(state: RecyclerView.State?) {
                                super.onLayoutCompleted(state)
                                if (activity.isSearching) {
                                    activity.isSearching = false
                                    activity.progressbar.visibility = View.INVISIBLE
                                    activity.searchScroller.visibility = View.VISIBLE
                                }
                            }
                        }
                    // Added only when no decoration exists, so repeated searches on the same
                    // RecyclerView don't stack a second one.
                    if (searchRecyclerView.itemDecorationCount == 0) searchRecyclerView.addItemDecoration(
                        GridItemDecoration(
                            10,
                            3
                        )
                    )
                    println("SEARCH RESULTS FOUND: ${resultList.size}")
                    searchRecyclerView.adapter = SearchAdapter(SearchController.lastSearchResultList)
                    activity.locker.reEnable()
                }
            }
        })

    }

    companion object {
        final val QUERY = "QUERY"
    }

}
