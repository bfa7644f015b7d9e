/*
 * Fields shared by series types, such as Series, which SearchResult.toSeries returns.
 */
package com.welvenor.readerapp.models

interface SeriesItem {
    val id: Int
    val title: String
    val description: String
    val ageRating: String
    val thumbnails: List<Thumbnail>
}
