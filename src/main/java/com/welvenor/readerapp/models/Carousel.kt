/*
 * Describes one carousel entry and adapts it to SeriesItem.
 */
package com.welvenor.readerapp.models

class Carousel(val seriesId: Int, val title: String, val description: String, val ageRating: String, val allowDownload: Boolean, val thumbnails: List<String>, val tags: List<String>) {
    fun toSeries() : SeriesItem
    {
        // Tags and the allowDownload flag are not carried into the series.
        return CarouselSeries(this.seriesId, this.title, this.description, this.ageRating, this.thumbnails)
    }
    /**
     * The thumbnails getter returns three entries: the first URL twice, then the last. For
     * example, [a, b, c] gives a, a, c, and [a] gives a, a, a. An empty URL list throws
     * NoSuchElementException on access.
     */
    private class CarouselSeries(override val id: Int, override val title: String, override val description: String, override val ageRating: String, val thumbnailUrls: List<String>) : SeriesItem {
        // Only URLs are known for carousel thumbnails; the numeric fields stay 0.
        override val thumbnails: List<Thumbnail>
            get() = listOf(thumbnailUrls.first(), thumbnailUrls.first(), thumbnailUrls.last()).map { Thumbnail(0, 0, 0, it) }
    }
}
