/*
 * Keeps store state in one shared object: the last loaded home payload, whose messages and series
 * entries are exposed read-only, and a name-keyed registry of series groups.
 * loadMessagesAndSeriesGroups replaces the home payload only on a 200 with a non-blank body, and
 * calls onDone whether or not it succeeded. Each SeriesGroup fetches its own list using its query
 * filter. It also remembers a hash of the raw body, so fetchIfChanged reports only changes.
 */
package com.welvenor.readerapp.Controllers

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueNonUiResponse
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.ComicBundle
import com.welvenor.readerapp.models.Home
import com.welvenor.readerapp.models.Series
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

object StoreController {
    /**
     * Keyed by group name; registering a name again replaces the group but keeps its original
     * insertion position.
     */
    private val seriesGroupsByName = linkedMapOf<String, SeriesGroup>()
    /**
     * Starts empty, so messages and seriesEntries return empty lists until a home load succeeds.
     */
    private var home : Home = Home(listOf(), listOf())
    val messages: List<Home.Message>
        get() = home.messages
    val seriesEntries: List<Home.SeriesEntry>
        get() = home.entries

    // Snapshot copy of the registered groups
    val seriesGroups: Map<String, SeriesGroup>
        get() = seriesGroupsByName.toMap()

    // Cached reference to the currently selected comic bundle (if any)
    var selectedBundle: ComicBundle? = null

    // Optional list of series shown in the "More Series" wheel for the
    // currently selected ComicBundle.
    var selectedMoreWheel: List<Series>? = listOf()

    class SeriesGroup(
        val name: String,
        val title: String,
        private val queryFilter: String
    ) {
        private val client = OkHttpClient()
        var series: List<Series> = listOf()
        // Stays null until the first 200 response, and is left untouched by failures and other
        // status codes.
        var seriesHash: Int? = null
        val seriesList: List<Series>
            get() = series

        // public
        fun fetch(authorized: Boolean, onDone: (List<Series>) -> Unit) {
            Log.d("SeriesGroup", "Fetching series...")
            val request = RequestGen.get("/discover/series?$queryFilter", authorized)
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("SeriesGroup", "Timeout: No Response", e)
                    // Failure resets the list to empty so onDone still receives a value.
                    series = listOf()
                    onDone(series)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.code == 200) {
                        val body = response.body?.string()
                        // Hashing the raw text lets fetchIfChanged detect changes without
                        // comparing lists; identical bodies give identical hashes.
                        seriesHash = body.hashCode()
                        Log.d("SeriesGroup", "Code: ${response.code}, body: $body")
                        val gson = GsonBuilder().create()
                        val listType = object : TypeToken<List<Series>>() {}.type
                        series = gson.fromJson(body, listType)
                        onDone(series)
                    } else {
                        // The body is not read on this path, so closing it releases the
                        // connection.
                        response.close()
                        series = listOf()
                        onDone(series)
                    }
                }
            })
        }

        fun fetchIfChanged(authorized: Boolean, ifChanged: (c: List<Series>) -> Unit) {
            val hash = seriesHash
            // The hash is captured before the request and compared after it. Example: the first
            // call sees null, then a hash, so ifChanged runs; a repeat with the same body is
            // skipped. A failure or non-200 leaves the hash unchanged, so ifChanged is not called
            // even though series was reset to empty.
            fetch(authorized) { if (hash != seriesHash) ifChanged(it) }
        }
    }

    // Lifecycle

    private fun addSeriesGroup(seriesGroup: SeriesGroup) {
        seriesGroupsByName[seriesGroup.name] = seriesGroup
    }

    fun createSeriesGroup(seriesEntry: Home.SeriesEntry): SeriesGroup {
        // Example: sort new, genre all, type comic gives "sort=new&genre=all&type=comic", appended
        // after "/discover/series?".
        val query = "sort=${seriesEntry.sort}&genre=${seriesEntry.genre}&type=${seriesEntry.type}"
        // The entry id becomes the registry key.
        return createSeriesGroup(seriesEntry.id.toString(), seriesEntry.title, query)
    }

    fun createSeriesGroup(name: String, title: String, filter: String): SeriesGroup {
        val seriesGroup = SeriesGroup(name, title, filter)
        addSeriesGroup(seriesGroup)
        return seriesGroup
    }

    /**
     * Removes only the registered groups; home, selectedBundle and selectedMoreWheel keep their
     * values.
     */
    fun clear() { seriesGroupsByName.clear() }

    fun loadMessagesAndSeriesGroups(authorized: Boolean, onDone: () -> Unit) {
        val client = OkHttpClient()
        val request = RequestGen.get("/home?platform=android", authorized)
        Log.d("StoreController", "Fetching home data...")
        client.enqueueNonUiResponse(request, { _, response ->
            val body = response.body?.string()
            Log.d("StoreController", "SeriesGroups Code: ${response.code}, body: $body")
            val gson = GsonBuilder().create()
            val itemType = object : TypeToken<Home>() {}.type
            // The previous home is kept on any other status or on a blank body; onDone runs either
            // way.
            if (response.code == 200 && !body.isNullOrBlank()) StoreController.home = gson.fromJson(body, itemType)
            onDone()
        }) { _, ex ->
            Log.e("StoreController", "Could not load series", ex)
            // The error path also leaves home unchanged and still calls onDone.
            onDone()
        }
    }
}
