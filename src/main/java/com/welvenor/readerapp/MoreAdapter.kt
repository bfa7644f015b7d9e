/*
 * Binds a list of Series into grid cells that show a thumbnail, a title and at most one of three
 * badges (free, new, updated), then fades the thumbnail and title in. Each bind hands its series
 * to the MoreViewHolder, whose click handler opens it. When MainActivity.scrollInfiniteLoop is
 * set, the list is reported twice over and positions wrap back into it.
 */
package com.welvenor.readerapp

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.models.Series
import com.squareup.picasso.Picasso

class MoreAdapter (val series: List<Series>) : RecyclerView.Adapter<MoreViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreViewHolder {
        val layout = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.search_list_item, parent, false)
        return MoreViewHolder(layout)
    }

    override fun onBindViewHolder(holder: MoreViewHolder, position: Int) {
        // The modulo maps the doubled positions of looping mode back into the list: with 5 series
        // there are 10 items, and position 7 shows series[2]. An empty list gives a count of 0, so
        // the modulo by zero is never reached.
        val currentSeries = series[position % series.size]
        val labelFreeView = holder.itemView.findViewById<ImageView>(R.id.freeLabelViewMore)
        val labelUpdateView = holder.itemView.findViewById<ImageView>(R.id.updatedLabelViewMore)
        val labelNewView = holder.itemView.findViewById<ImageView>(R.id.newLabelViewMore)
        val searchResultTitle = holder.itemView.findViewById<TextView>(R.id.searchResultTitle)
        val searchResultThumb = holder.itemView.findViewById<ImageView>(R.id.searchresultThumb)

        // The checks run in order and each later match hides the other badges, so at most one
        // stays visible. Updated beats free, new beats updated when both are set, and free shows
        // only when the series is neither new nor updated. Every path sets all three views, which
        // clears badges left over from a recycled cell.
        if (currentSeries.hasFreeComics) {
            labelFreeView.visibility = View.VISIBLE
            labelUpdateView.visibility = View.INVISIBLE
            labelNewView.visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${currentSeries.title} is free ${currentSeries.tags?.contains("free")}")
        } else {
            labelFreeView.visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${currentSeries.title} is not free ${currentSeries.tags?.contains("free")}")
        }

        if(currentSeries.isNew) {
            labelNewView.visibility = View.VISIBLE
            labelFreeView.visibility = View.INVISIBLE
            labelUpdateView.visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${currentSeries.title} is new")
        } else {
            labelNewView.visibility = View.INVISIBLE
        }

        if(currentSeries.isUpdated){
            labelUpdateView.visibility = View.VISIBLE
            labelFreeView.visibility = View.INVISIBLE
            labelNewView.visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${currentSeries.title} is updated")
        } else {
            labelUpdateView.visibility = View.INVISIBLE
        }

        if(currentSeries.isUpdated && currentSeries.isNew){
            labelNewView.visibility = View.VISIBLE
            labelFreeView.visibility = View.INVISIBLE
            labelUpdateView.visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${currentSeries.title} is updated and new")
        }

        Picasso.get()
            .load(currentSeries.smallThumbnail.url)
            .placeholder(R.drawable.thumb_placeholder)
            .into(searchResultThumb)

        // Set on every bind so the click handler opens the series this recycled cell now shows.
        holder.selectedSeries = currentSeries

        searchResultTitle.text = currentSeries.title

        setAnimation(holder.view.findViewById<ImageView>(R.id.searchresultThumb))
        setAnimation(searchResultTitle)
    }

    override fun getItemCount(): Int {
        if (MainActivity.scrollInfiniteLoop) return series.size * 2
        else return series.size
    }

    fun setAnimation(view: View) {
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_in)
        view.startAnimation(animation)
    }
}
