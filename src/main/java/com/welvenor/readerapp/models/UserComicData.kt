/*
 * Reading progress of one comic for a user. getRequest builds the authorized GET that fetches it
 * by comic id.
 */
package com.welvenor.readerapp.models

import com.github.debop.kodatimes.asUtc
import com.welvenor.readerapp.Utility.RequestGen
import okhttp3.Request
import org.joda.time.DateTime

class UserComicData(val userId: Int?, val comicId: Int, var readingProgress: Int?, var lastRead: String?) {
    /**
     * Sets the page and stamps lastRead with the current time in UTC as a string. It returns the
     * same object so calls can be chained.
     */
    fun updateProgress(page: Int): UserComicData {
        readingProgress = page
        lastRead = DateTime().asUtc().toString()
        return this
    }

    companion object {
        fun getRequest(comicId: Int): Request = RequestGen.get("/mycomics/progress/$comicId", true)
    }
}
