/*
 * Shows the reader's end-of-book screen: it offers the comic after the current one in its series,
 * or a "reached the end" panel when there is none. When its view is created it registers itself
 * with ReaderActivity, checks login through LoginManager and fetches the series list with OkHttp.
 * The response callback stores the list and calls findTheNextComic, which picks the successor of
 * the page's comic. It then fills the purchase/read panel or swaps in links to the store, search
 * and my books. nextComic and thisComicList are written on the OkHttp callback thread, so every
 * view change is posted through runOnUiThread.
 */
package com.welvenor.readerapp.Fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.ComicViewActivity
import com.welvenor.readerapp.MyBooksActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.ReaderActivity
import com.welvenor.readerapp.SearchActivity
import com.welvenor.readerapp.StoreActivity
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.Page
import com.squareup.picasso.Picasso

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class LastPageFragment() : Fragment() {
    // The page and series are kept in the arguments, for the fragment that the system recreates
    constructor(page: Page, seriesID: String) : this() {
        // Page is stored as JSON text, so the bundle carries only strings and the lazy property
        // below rebuilds it.
        arguments = bundleOf("page" to Gson().toJson(page), "seriesID" to seriesID)
    }
    /**
     * Decoded once, on first access; requireArguments throws if the fragment was created through
     * the no-arg constructor without arguments.
     */
    val page: Page by lazy { Gson().fromJson(requireArguments().getString("page"), Page::class.java) }
    /**
     * Throws if the bundle has no "seriesID" entry.
     */
    val seriesID: String by lazy { requireArguments().getString("seriesID")!! }

    private val client = OkHttpClient()
    /**
     * Stays null until findTheNextComic finds a successor; null makes the end panel appear instead
     * of the next-comic panel.
     */
    var nextComic: Comic? = null
    /**
     * Assigned only after a 200 response, which is why findTheNextComic checks isInitialized
     * first.
     */
    lateinit var thisComicList: List<Comic>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_reader_end, container, false)
    }

    /**
     * The request is asynchronous, so the close buttons are usually bound before the list arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register the last page view
        (activity as ReaderActivity).setLastPage(this)

        //Get the comic list
        getComicList()

        //Bind Event to close buttons
        bindCloseButtons()
    }

    /**
     * Must only run once nextComic is set, because the !! calls throw otherwise. A free comic that
     * is not owned shows "FREE" instead of the given price, and an owned comic keeps its current
     * label.
     */
    public fun updatePrice(price: String) {
        activity?.runOnUiThread {
            if (!(nextComic!!.isPurchased) && nextComic!!.isFree) {
                requireView().findViewById<Button>(R.id.readerEndButton).text = "FREE"
            } else if (!(nextComic!!.isPurchased)) {
                requireView().findViewById<Button>(R.id.readerEndButton).text = price

            }

        }
    }

    public fun getNextBook(): Comic? {
        return this.nextComic
    }

    /**
     * Picasso's into() is posted to the UI thread because callers may be on the network thread.
     */
    fun loadTheThumbnail(url: String, view: ImageView) {
        activity?.runOnUiThread {
            Picasso.get().load(url).into(view)
        }
    }

    /**
     * The successor is the entry right after the current comic. For ids [a, b, c] with
     * page.comicID b, curIndex is 1 and nextIndex is 2, which is less than 3, so c is chosen. If b
     * were last, nextIndex 3 fails the check and nextComic is left as it was. If no id matches,
     * indexOf(null) gives -1, so nextIndex 0 selects the first comic.
     */
    fun findTheNextComic() {

        if (this::thisComicList.isInitialized) {
            if (!(thisComicList.isEmpty())) {
                Log.i("findNextComic()", "List Size:" + thisComicList.size)
                Log.i("findNextComic()", "comicId:" + page.comicID)

                //getting the current comic
                var cur_comic: Comic? = null
                for (comic in thisComicList) {

                    if (comic.id!!.equals(page.comicID)) {
                        cur_comic = comic
                        break
                    }
                }
                Log.i("findNextComic()", "cur_comic:" + cur_comic)

                val curIndex = thisComicList.indexOf(cur_comic)
                val nextIndex = curIndex + 1

                Log.i("findNextComic()", "curIndex:" + curIndex)
                Log.i("findNextComic()", "nextIndex:" + nextIndex)


                val criteria = (nextIndex < thisComicList.size)

                Log.i("findNextComic()", "criteria:" + criteria)
                Log.i("findNextComic()", "isFree:" + nextComic?.isFree)


                if (criteria) {
                    nextComic = thisComicList[nextIndex]
                    val rdActivity = activity as? ReaderActivity
                    if (nextComic != null) {
                        // The SKU is handed to the activity only when it is non-blank.
                        if (nextComic?.androidSKU != null && !nextComic?.androidSKU!!.isBlank()) {
                            rdActivity?.setSKU(nextComic?.androidSKU.toString())
                        }
                        Log.i("findNextComic()", "nextComic:" + nextComic?.title)
                    }

                }

            }
        }
        // Runs even when the list never arrived, so a failed request ends in the end panel.
        if(nextComic!=null){
            setupViews()
        }else{
            removeViews()
        }
    }

    /**
     * Hides the next-comic panel and shows the end panel with its three navigation icons.
     */
    fun removeViews() {

        activity?.runOnUiThread {
            //Make the expired views invisible
            requireView().findViewById<Button>(R.id.readerEndButton).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.readerEndThumb).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.readerEndTitle).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.readerEndDate).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.readerEndHeader).visibility = View.INVISIBLE


            //Make the hidden views visible
            requireView().findViewById<TextView>(R.id.reachedEnd).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.reachedEndImg).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.findSomethingNewText).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.storeIcon).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.searchIcon).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.myBooksIcon).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.storeText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.searchText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.myBooksText).visibility = View.VISIBLE

            //Setup the buttons

            requireView().findViewById<ImageView>(R.id.storeIcon).setOnClickListener {
                val intent = Intent(activity, StoreActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the existing task, so the new screen
                // starts fresh and the reader cannot be returned to with back.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity!!.finish()
                activity!!.startActivity(intent)
            }

            requireView().findViewById<ImageView>(R.id.searchIcon).setOnClickListener {
                val intent = Intent(activity, SearchActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity!!.finish()
                activity!!.startActivity(intent)
            }

            requireView().findViewById<ImageView>(R.id.myBooksIcon).setOnClickListener {
                val intent = Intent(activity, MyBooksActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity!!.finish()
                activity!!.startActivity(intent)
            }
        }
    }

    /**
     * Reads the second entry of the thumbnails list, so get(1) needs at least two thumbnails.
     */
    fun setupViews() {

        if (nextComic != null) {
            activity?.runOnUiThread {
                view?.findViewById<ImageView>(R.id.readerEndThumb)?.let { v: ImageView? ->
                    nextComic?.let {
                        loadTheThumbnail(
                            it.thumbnails.get(1).url.toString(),
                            v!!
                        )
                    }
                }
                view?.findViewById<TextView>(R.id.readerEndHeader)?.let {
                    it.text =
                        "Get the next " + (nextComic!!.bookType)
                }
                view?.findViewById<TextView>(R.id.readerEndTitle)?.let {
                    it.text =
                        (nextComic!!.title)
                }
                view?.findViewById<TextView>(R.id.readerEndDate)?.let {
                    it.text =
                        (nextComic!!.releaseDateFormatted)
                }

                // A comic that is not owned gets a buy button whose label comes from the
                // activity's price.
                if (!(nextComic!!.isPurchased)) {
                    val rdActivity = activity as ReaderActivity
                    requireView().findViewById<Button>(R.id.readerEndButton).setOnClickListener {
                        rdActivity.makePurchase()

                    }
                    requireView().findViewById<Button>(R.id.readerEndButton).text =
                        rdActivity.getPrice()
                }


                // This listener replaces the purchase listener when the comic is free. A free,
                // not-owned comic therefore opens for reading while keeping the price label until
                // updatePrice changes it.
                if (nextComic!!.isPurchased || nextComic!!.isFree) {
                    requireView().findViewById<Button>(R.id.readerEndButton).setOnClickListener {
                        // Reuses the activity's own intent, only swapping in the next comic's id,
                        // so the same reader activity restarts on the next comic.
                        val intent = activity!!.intent
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        intent.putExtra(ComicViewActivity.COMIC_ID, nextComic!!.id.toString())
                        activity!!.startActivity(intent)
                    }
                }

            }
        }
    }

    fun getComicList() {
        // toInt throws NumberFormatException if seriesID is not numeric.
        getSeriesData(seriesID.toInt())
    }

    /**
     * Get the series list data from the server
     */
    private fun getSeriesData(series: Int) {
        // Skipped when the fragment is detached, in which case no list is fetched and no panel is
        // filled.
        activity?.let {
            // Whichever callback LoginManager invokes decides whether the request is built as
            // authorized.
            LoginManager.checkAuthorized(
                it,
                { getSeriesDataAuthorized(series, true) },
                { getSeriesDataAuthorized(series, false) })
        }
    }

    private fun getSeriesDataAuthorized(series: Int, authorized: Boolean) {
        Log.i("LastPageFragment", "Get series for id: " + series)

        val request = RequestGen.get("/comic/forSeries/V3/" + series, authorized)

        // enqueue runs the callbacks on an OkHttp worker thread, not the UI thread.
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                println("Request failed.")
                println(call.toString())
                // A network failure still goes through findTheNextComic, with the list unset.
                findTheNextComic()

            }

            override fun onResponse(call: Call, response: Response) {
                // Only a 200 response is parsed; any other code closes the response and leaves
                // thisComicList uninitialized.
                if (response.code == 200) {

                    // string() reads the whole body once; it cannot be read a second time.
                    val textResponse = response.body?.string()

                    Log.d("LastPageFragment", "Code: " + response.code + ", body:\n" + textResponse)

                    var i = 0
                    for (s in response.headers) {
                        println("header " + i++ + ": " + s)
                    }

                    println("message:" + response.message)

                    val gsonBuilder = GsonBuilder()
                    val gson: Gson = gsonBuilder.create()
                    // TypeToken keeps the List<Comic> element type so Gson builds Comic objects
                    // rather than maps.
                    val listType = object : TypeToken<List<Comic>>() {}.type
                    thisComicList = gson.fromJson(textResponse, listType)
                } else {
                    response.close()
                }
                findTheNextComic()
            }
        })
    }

    /**
     * Both the close text and the close icon finish the reader through closeTheReader.
     */
    fun bindCloseButtons() {
        requireView().findViewById<TextView>(R.id.readerEndCloseText).setOnClickListener {
            closeTheReader()
        }

        requireView().findViewById<ImageView>(R.id.readerEndCloseBtn).setOnClickListener {
            closeTheReader()
        }
    }

    fun closeTheReader() {
        activity?.let {
            it.finish()
        }
    }


}
