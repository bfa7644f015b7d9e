/*
 * Binds a list of Series to store rows, showing each title, a Picasso-loaded thumbnail and at most
 * one of three status labels. When MainActivity.scrollInfiniteLoop is set, the adapter reports
 * twice as many rows and maps each position back into the list, so the series repeat once. The
 * bound Series is handed to StoreViewHolder, whose click handler reads it later.
 */
package com.welvenor.readerapp

import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.models.Series
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class StoreAdapter(val series: List<Series>) : RecyclerView.Adapter<StoreViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
        return StoreViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.store_list_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return if (MainActivity.scrollInfiniteLoop) {series.size*2} else series.size
    }

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        // The modulo folds doubled positions back into range: with 5 series and looping on, 10
        // rows are reported and position 7 binds index 2.
        val loopedPosition =  position % series.size
        val series = series[loopedPosition]
        // Rows are recycled, so text and all three label visibilities are set on every bind rather
        // than left from a previous series.
        holder.view.findViewById<TextView>(R.id.storelistitem_text).ellipsize = TextUtils.TruncateAt.END
        holder.view.findViewById<TextView>(R.id.storelistitem_text).maxLines = 3
        holder.view.findViewById<TextView>(R.id.storelistitem_text).text = series.title
        // Precedence comes from later blocks overwriting earlier ones: free, then new, then
        // updated, then new again when both are set. For example, a free and updated series ends
        // with only the updated label visible.
        if (series.hasFreeComics) {
            holder.view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelView).visibility = View.INVISIBLE
        }
        // NO_CACHE makes Picasso skip its memory cache for this image, and fit() waits for the
        // thumb view to be measured before scaling the image into it, with the placeholder shown
        // meanwhile.
        Picasso.get().load(series.thumbnails[2].url).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.placeholder_comic).fit().centerInside().into(holder.view.findViewById<ImageView>(R.id.storelistitem_thumb))
        // Lets the click listener open the series bound most recently, not the one the holder
        // first showed.
        holder.selectedSeries = series
        if(series.hasFreeComics){
            holder.view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelView).visibility = View.INVISIBLE
            Log.i("StoreAdapter", series.title + " is free")
        }
        if(series.isNew){
            holder.view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelView).visibility = View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelView).visibility = View.INVISIBLE
            Log.i("StoreAdapter", series.title + " is new")

        }
        if(series.isUpdated){
            holder.view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelView).visibility = View.VISIBLE
            Log.i("StoreAdapter", series.title + " is updated")

        }
        // Runs last, so a series that is both new and updated shows the new label.
        if(series.isUpdated && series.isNew){
            holder.view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelView).visibility = View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelView).visibility = View.INVISIBLE
            Log.i("StoreAdapter", series.title + " is updated and new")

        }
    }
}

/**
 * Top-level helper outside the adapter that plays the fade_in animation once on the given view.
 */
fun setAnimation(view: View) {
    val animation = AnimationUtils.loadAnimation(view.context,
            R.anim.fade_in
    )
    view.startAnimation(animation)
}
