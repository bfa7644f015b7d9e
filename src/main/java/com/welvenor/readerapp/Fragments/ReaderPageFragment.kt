/*
 * Shows one comic page as a zoomable image. The page comes from the constructor or, after the
 * system recreates the fragment, from JSON stored in the arguments. Once the view exists,
 * LoginManager.checkAuthorized picks one of two callbacks, and loadComicPage runs with the request
 * marked authorized or not. loadComicPage either asks the server for the page's authorized URL or
 * reuses the one already stored on the Page. Picasso then draws the image on the UI thread, and
 * network failures or non-200 replies clear the image and show an alert.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvenor.readerapp.R
import com.welvenor.readerapp.ReaderActivity
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.Utility.RequestGen
import com.welvenor.readerapp.models.Page
import com.otaliastudios.zoom.ZoomImageView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException

class ReaderPageFragment(page: Page? = null): Fragment() {

    // The page is kept in the arguments too, for the fragment that the system recreates;
    // a page handed in is used as it is, so the authorized URL it gets serves the next fragment of that page
    private val page: Page by lazy { page ?: Gson().fromJson(requireArguments().getString("page"), Page::class.java) }

    /**
     * The init block runs only when a page is passed in. The default null parameter also gives the
     * no-argument constructor that the system uses on recreation, and that path reads the bundle
     * lazily.
     */
    init { page?.let { arguments = bundleOf("page" to Gson().toJson(it)) } }

    /**
     * Each fragment has its own OkHttp client, used only for the authorized-URL lookup.
     */
    private val client = OkHttpClient()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.comic_page_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.i("ReaderPageFragment","Made fragment for " + page.url);
        LoginManager.checkAuthorized(view.context,
            { loadComicPage(page,true) },
            { loadComicPage(page, false) })
    }

    /**
     * The cast requires the fragment to be attached to a ReaderActivity. The activity configures
     * the view before Picasso targets it.
     */
    fun loadTheImage(url:String,view:ZoomImageView){
        val readerActivity = activity as ReaderActivity
        readerActivity.setupImageView(view)

        // The network callback that calls this runs on an OkHttp background thread, so the Picasso
        // load is posted to the main thread. NO_CACHE makes Picasso neither read nor store the
        // bitmap in its memory cache.
        readerActivity.runOnUiThread {
            Picasso.get()
                .load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(view)
        }

    }

    private fun loadComicPage(thePage:Page,authorized:Boolean){
        val request = RequestGen.get(thePage.url,authorized)
        // Without a cached authorized URL, ask the server for one before showing the image
        if (thePage.authorizedUrl == null){
            // The callbacks run after the request finishes, when the view may already be
            // destroyed, which is why every view access is null-safe.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("READER","FAILED TO GET COMIC PAGE.",e)
                    activity?.runOnUiThread {
                        (view?.findViewById(R.id.BookModeImage) as? ZoomImageView)?.setImageDrawable(null)
                        view?.context?.let { AlertGen.unkownError(it,e) }
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    // Only status 200 counts as success. The body is parsed as a Page, and its url
                    // is the authorized address, stored on thePage so the next load of the same
                    // Page object skips this request.
                    if (response.code == 200){
                        val pageGSON = response.body?.string()
                        val listType = object : TypeToken<Page>() {}.type
                        val gson = GsonBuilder().create()
                        val page: Page = gson.fromJson(pageGSON, listType)
                        Log.i("READER","loading page: ${thePage.pageNumber}. from ${page.url}")
                        thePage.authorizedUrl = page.url

                        view?.let {
                            val bookMode = view?.findViewById(R.id.BookModeImage) as? ZoomImageView
                            bookMode?.let {
                                loadTheImage(page.url,bookMode)
                            }
                        }


                    }
                    else{
                        // Every other status closes the response body unread, then clears the
                        // image and reports the code on the UI thread.
                        response.close()
                        activity?.runOnUiThread {
                            (view?.findViewById(R.id.BookModeImage) as? ZoomImageView)?.setImageDrawable(null)
                            view?.context?.let { AlertGen.unkownError(it,response.code) }
                        }
                    }
                }
            })
        }
        else if (context is ReaderActivity) {
            view?.let {
                (view?.findViewById(R.id.BookModeImage) as? ZoomImageView)?.let{ loadTheImage(thePage.authorizedUrl!!,it) }
            }
            view?.let {
                (view?.findViewById(R.id.BookModeImage) as? ZoomImageView)?.let{ loadTheImage(thePage.authorizedUrl!!,it) }
            }
        }
    }

}
