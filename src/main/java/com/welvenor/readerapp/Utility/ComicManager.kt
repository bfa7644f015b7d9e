package com.welvenor.readerapp.Utility

import android.app.Activity
import android.util.Log
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueNonUiResponse
import com.welvenor.readerapp.models.Comic
import okhttp3.OkHttpClient

/**
 * Holds comic lists and the selected comic for the whole process, so every screen reads and writes
 * the same state.
 */
object ComicManager {
    var lastSeriesList: ArrayList<com.welvenor.readerapp.models.Comic>? = null

    var selectedComic: Comic? = null

    var myComics: List<Comic> = listOf()

    /**
     * List that will contain comics owned by the user.
     * value contains cached form of myComics
     */
    var cachedMyComics: List<Comic> = listOf()

    /**
     * List that will contained comics that have been purchased by the user.
     */
    var purchasedComics = listOf<Comic>()

    /**
     * Clears out any collections from myComics to purchasedComics.
     */
    fun clear() {
        // Leaves cachedMyComics, selectedComic and lastSeriesList as they are.
        myComics = listOf()
        purchasedComics = listOf()
    }

    /**
     * Calls response only with a parsed list, or with an empty list when the auth check fails with
     * neither an exception nor a response code. Other errors show an alert and never call
     * response.
     */
    fun loadPurchasedComics(activity: Activity, response: (List<Comic>) -> Unit) {
        // Calls response and stores list in purchasedComics
        fun setAndRespond(comics: List<Comic>) {
            purchasedComics = comics
            response(comics)
        }

        LoginManager.checkAuthorized(
                activity,
                {
                    client.enqueueNonUiResponse(
                            Comic.createMyComicsRequest(),
                            { _, response ->
                                val body = response.body?.string()
                                // The stored list, the callback and any alert all run on the UI
                                // thread.
                                activity.runOnUiThread {
                                    if (response.code == 200) {
                                        setAndRespond(Comic.parseToList(body))
                                        Log.d("ComicManager", purchasedComics.size.toString())
                                    } else {
                                        AlertGen.unkownError(activity, response.code)
                                    }
                                }
                            },
                            { _, error ->
                                Log.e("ComicsManager", "Error truing to get purchased comics", error)
                                activity.runOnUiThread { AlertGen.unkownError(activity, error) }
                            }

                    )
                },
                {
                    activity.runOnUiThread {
                        when {
                            it.ex != null -> AlertGen.unkownError(activity, it.ex)
                            it.responseCode != null -> AlertGen.unkownError(activity, it.responseCode)
                            else -> {
                                // With no exception and no response code, the purchases count as
                                // empty, so the caller still gets a response.
                                setAndRespond(listOf())
                            }
                        }
                    }
                }
        )
    }

    /**
     * Checks if the user owns the comic of the given id.
     *
     * Assumes they do not if the id can't be found.
     */
    fun comicIsPurchased(comicId: Int): Boolean {
        // A null accountInfo or a null purchases list means no purchase is found, so this returns
        // false.
        val purchases = LoginManager.accountInfo?.purchases

        val purchase = purchases?.firstOrNull { it.comicID == comicId }

        if (purchase != null && purchase.comicID == comicId) {
            Log.i("ComicManager", "${purchase.comicID} is owned by this person.")
            return true
        }

        return false
    }

    private val client = OkHttpClient()
}
