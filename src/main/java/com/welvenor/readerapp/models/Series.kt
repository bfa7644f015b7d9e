/*
 * A series as a SeriesItem plus optional tags, genres and publisher. Its flags read the tags and
 * are false when tags is null; the small and large thumbnails are the first and last of the list.
 */
package com.welvenor.readerapp.models

class Series(
    override val id: Int,
    override val title: String,
    override val description: String,
    override val ageRating: String,
    override val thumbnails: List<Thumbnail>,
    val tags: List<String>?,
    val genres: List<String>?,
    val publisher: String?
) : SeriesItem {
    val hasFreeComics: Boolean
        get() = tags?.contains("free") == true
    val isNew: Boolean
        get() = tags?.contains("new") == true
    val isUpdated: Boolean
        get() = tags?.contains("updated") == true
    /**
     * Throws on an empty thumbnail list; with only one thumbnail, small and large are the same.
     */
    val smallThumbnail: Thumbnail
        get() = thumbnails[0]
    val largeThumbnail: Thumbnail
        get() = thumbnails[thumbnails.lastIndex]
}
