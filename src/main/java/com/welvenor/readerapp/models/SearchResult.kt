/*
 * A search hit whose flags test its tag list, and which toSeries turns into a Series.
 */
package com.welvenor.readerapp.models

class SearchResult(
    val series_id: Int,
    val title: String,
    val description: String,
    val ageRating: String,
    val thumbnails: List<Thumbnail>,
    val tags: List<String>
) {
    val hasFreeComics: Boolean
        get() = "free" in tags

    fun isNew(): Boolean = "new" in tags

    fun isUpdated(): Boolean = "updated" in tags

    /**
     * Genres and publisher are passed as null, so the resulting Series has no value for either.
     */
    fun toSeries(): SeriesItem = Series(series_id, title, description, ageRating, thumbnails, tags, null, null)
}
