/*
 * Keeps the last search query and its results as shared mutable state.
 */
package com.welvenor.readerapp.Controllers

import com.welvenor.readerapp.models.SearchResult

object SearchController {
    var lastSearchResultList: List<SearchResult> = listOf()
    var lastSearchQuery: String = ""
}
