/*
 * Binds a fixed list of comics to series list rows. Each row's first thumbnail is loaded through
 * Picasso without memory caching. Text, labels and buttons are delegated to
 * SeriesViewHolder.setInfo. The adapter itself then sets the progress bar, page text and type
 * label according to purchase state. Finally it fades in four child views of the row.
 */
package com.welvenor.readerapp

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.models.Comic
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt

class SeriesAdapter(
    val comics: List<Comic>
) : RecyclerView.Adapter<SeriesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        // Inflate the layout
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.comic_list_item, parent, false)

        // Return a new holder instance
        return SeriesViewHolder(view, comics as ArrayList<Comic>)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        // Get the data for this item
        val comicItem = comics[position]

        // Nothing in the row is bound for a comic without thumbnails.
        if (comicItem.thumbnails.isNotEmpty()) {
            // Populate the views
            Picasso.get()
                .load(comicItem.thumbnails[0].url)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.thumb_placeholder)
                .fit()
                .centerInside()
                .into(holder.view.findViewById<ImageView>(R.id.comicThumbView))

            val curSeries = SeriesController.currentSeries

            // setInfo runs only while SeriesController.currentSeries and its title are both
            // non-null; the title is kept by the holder for the comic view intent.
            curSeries?.title?.let { holder.setInfo(comicItem, it, position) }

            holder.view.findViewById<ProgressBar>(R.id.seriesProgressBar)
                .setProgress(comicReadingProgress(comicItem))

            // Each branch sets every visibility it touches, because a recycled row may still show
            // the other state from an earlier binding; the page total shown is pageCount - 1, so
            // pageCount 25 reads "24 pages".
            if (!comicItem.isPurchased) {
                holder.view.findViewById<ProgressBar>(R.id.seriesProgressBar).visibility = ViewGroup.GONE

                holder.view.findViewById<TextView>(R.id.comicPageProgressText).text =
                    (comicItem.pageCount -1).toString() + " pages"

                holder.view.findViewById<TextView>(R.id.comicType).visibility = ViewGroup.VISIBLE
                holder.view.findViewById<TextView>(R.id.comicType).text = comicItem.bookType
            }

            // Purchased rows show currentPage over pageCount - 1, e.g. currentPage 4 and pageCount
            // 25 read "4 / 24 pages".
            if (comicItem.isPurchased) {
                holder.view.findViewById<ProgressBar>(R.id.seriesProgressBar).visibility = ViewGroup.VISIBLE
                holder.view.findViewById<TextView>(R.id.comicType).visibility = ViewGroup.GONE
                holder.view.findViewById<TextView>(R.id.comicPageProgressText).text =
                    (comicItem.currentPage).toString() + " / " + (comicItem.pageCount -1).toString() + " pages"
            }

            setAnimation(holder.view.findViewById(R.id.comicThumbView))
            setAnimation(holder.view.findViewById(R.id.comicName))
            setAnimation(holder.view.findViewById(R.id.comicDate))
            setAnimation(holder.view.findViewById(R.id.imageView5))
        }
    }

    override fun getItemCount(): Int {
        return comics.size
    }

    /**
     * Loads the fade_in animation afresh on each call and starts it on the view at once.
     */
    fun setAnimation(viewToAnimate: View) {
        val animation = AnimationUtils.loadAnimation(viewToAnimate.context, R.anim.fade_in)

        viewToAnimate.startAnimation(animation)
    }

    /**
     * Returns 0 on page 0; otherwise (currentPage + 1) / pageCount as a percentage, rounded and
     * clamped to 0..100. For example, currentPage 4 with pageCount 10 gives 5 / 10 * 100 = 50, and
     * currentPage 12 with pageCount 10 gives 130, clamped to 100.
     */
    fun comicReadingProgress(comic: Comic): Int {
        if (comic.currentPage == 0) return 0

        val unroundedProgressVal: Float = ((comic.currentPage + 1).toFloat() / comic.pageCount.toFloat()) * 100

        val progressVal = unroundedProgressVal.roundToInt().coerceIn(0, 100)

        Log.i("SeriesViewHolder", "Updating ProgressBar to: " + progressVal + " for " + comic.title)

        return progressVal
    }
}
