/*
 * Shows a chapter's pages one after another in a vertical list for scroll reading. It reads the
 * URL list from the intent extra "test", which must be present because it is unwrapped with !!.
 * For each URL it creates an ImageView, starts a Picasso load into it and appends it to
 * ComicPageLinearLayout, so the pages appear in list order.
 */
package com.welvenor.readerapp

import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

class ScrollModeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        this.supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        val pageUrls = intent.getStringArrayListExtra("test")!!
        println("PAGE COUNT IN TEST ACTIVITY: {${pageUrls.size}}")

        setContentView(R.layout.activity_scrolltest)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        for (url: String in pageUrls) {
            val comicPageImage = ImageView(applicationContext)
            Picasso.get()
                .load(url)
                .into(comicPageImage)
            // The image is full width and takes its height from its content. With adjustViewBounds
            // the height follows the image's aspect ratio, and FIT_START keeps the image pinned to
            // the top.
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

            comicPageImage.layoutParams = lp
            comicPageImage.scaleType = ImageView.ScaleType.FIT_START
            comicPageImage.adjustViewBounds = true
            findViewById<LinearLayout>(R.id.ComicPageLinearLayout).addView(comicPageImage)
        }

    }


}
