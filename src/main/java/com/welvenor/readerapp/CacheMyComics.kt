/*
 * Callback storing a received comic list in ComicManager.cachedMyComics, which SeriesViewHolder
 * scans to decide ownership.
 */
package com.welvenor.readerapp

import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.Comic

internal object CacheMyComics : (List<Comic>) -> Unit {
    override fun invoke(comics: List<Comic>) {
        ComicManager.cachedMyComics = comics
    }
}
