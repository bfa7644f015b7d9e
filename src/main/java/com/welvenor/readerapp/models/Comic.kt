/*
 * Holds one comic decoded from server JSON by Gson and derives display values from its raw fields.
 * Tags decide the free and new flags, the thumbnail list is read by position, and the publish date
 * string is reformatted. Purchase state is looked up through ComicManager by id. The companion
 * builds OkHttp requests through RequestGen and turns JSON array responses into comic lists.
 */
package com.welvenor.readerapp.models

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.Utility.RequestGen
import okhttp3.Request
import org.joda.time.DateTime

class Comic(
    val id: Int,
    val seriesId: Int,
    val title: String,
    val description: String,
    val ageRating: String,
    val pageCount: Int,
    val thumbnails: List<Thumbnail>,
    val currentPage: Int,
    val copyright: String,
    val reverseReadOrder: Boolean,
    val publishDate: String,
    val creatorsJson: List<ComicCreator>,
    val tags: List<String>,
    val supportedReadingModes: List<String>,
    val isbn: String,
    val eisbn: String,
    val webSKU: String?,
    val androidSKU: String?,
    val appleSKU: String?,
    val lastRead: String?,
    @SerializedName("BookType") val bookType:String?
) {
    /**
     * Takes the first thumbnail, so an empty list throws.
     */
    val smallThumbnail:Thumbnail get() {
        return thumbnails.get(0)
    }


    /**
     * Reads index 2, so fewer than three thumbnails throws IndexOutOfBoundsException.
     */
    val largeThumbnail:Thumbnail get() {
        return thumbnails.get(2)

    }
    /**
     * Exact, case-sensitive tag match, as with isNew below.
     */
    val isFree: Boolean get() {
        return "free" in this.tags
    }


    val isNew:Boolean get() {
        return "new" in this.tags
    }

    val isPurchased:Boolean get() {return ComicManager.comicIsPurchased(this.id) }

    val isDownloaded: Boolean get() {
        return false
    }

    fun getDownloadSizeFormatted():String {
        return ""
    }

    /**
     * Example: "2021-03-05T10:00:00" gives "03/05 - 2021"; a date part with fewer than three
     * dash-separated pieces throws.
     */
    val releaseDateFormatted: String get() {
        val parts = this.publishDate.split('T')
        val dateSegments = parts[0].split('-')
        return dateSegments[1] + "/" + dateSegments[2] + " - " + dateSegments[0]
    }
    fun getPurchasePrice(): Double {
        return 9.99
    }
    fun getLastReadDateTime(): DateTime? {
        if(this.lastRead != null) {
           Log.d("Comic","Last Read: " + this.lastRead)
            return DateTime.parse(this.lastRead+"")

        } else {
            return null
        }
    }
    /**
     * Example: series "Batman" and title "Batman: Year One" give "Year One". Only one leading
     * comma or colon and then one space are removed, and a title without the series prefix is
     * returned unchanged.
     */
    fun getShortTitle(seriesTitle: String?):String {
            if (seriesTitle.isNullOrEmpty()) {
                return this.title
            }
        if (this.title.startsWith(seriesTitle) ) {
            var shortened = this.title.substring(seriesTitle.length)
            if (shortened.startsWith(',') || shortened.startsWith(':')) {
                shortened = shortened.substring(1)
            }
            if (shortened.startsWith(' ')) {
                shortened = shortened.substring(1)
            }
            return shortened
        }

        return this.title

    }


    companion object {
        fun createMyComicsRequest() :Request {
            return RequestGen.get( "/mycomics",true);
        }
        fun getFreeComicsRequest():Request {
            return RequestGen.get( "/comic?freeOnly=true&includeThumbnails=true");
        }
        /**
         * Null or blank text gives an empty list; otherwise the JSON must be a top-level array of
         * comic objects.
         */
        public fun parseToList(jsonText:String?):List<Comic>{
            val gson = GsonBuilder().create()
            println( "json: "+jsonText);
            if (jsonText.isNullOrBlank()) {
                return listOf<Comic>()
            }
            val arr = gson.fromJson(jsonText, Array<Comic>::class.java)
            return arr.toList()
        }
    }
}
