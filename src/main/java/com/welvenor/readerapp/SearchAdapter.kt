/*
 * Binds search results to grid cells. Each cell gets the title, at most one status label and a
 * thumbnail, and it keeps its SearchResult for the click handler in SearchViewHolder.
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

import com.welvenor.readerapp.models.SearchResult
import com.squareup.picasso.Picasso

class SearchAdapter(val searchResults: List<SearchResult>) :
    RecyclerView.Adapter<SearchViewHolder>() {
    /**
     * Inflates without attaching to the parent, since the RecyclerView adds the view itself; the
     * parent still supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        var inflater = LayoutInflater.from(parent.context)
        return SearchViewHolder(
            inflater.inflate(
                R.layout.search_list_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return searchResults.size
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        val result = searchResults.get(position)
        holder.view.findViewById<TextView>(R.id.searchResultTitle).text = result.title
        // All three labels are cleared first because a recycled holder keeps the previous row's
        // visibility.
        holder.view.findViewById<ImageView>(R.id.freeLabelViewMore).visibility = View.INVISIBLE
        holder.view.findViewById<ImageView>(R.id.newLabelViewMore).visibility = View.INVISIBLE
        holder.view.findViewById<ImageView>(R.id.updatedLabelViewMore).visibility = View.INVISIBLE
        // The checks run in order, and each later check overrides the earlier ones, so new beats
        // updated and both beat free. For example, a result that is free and new shows only the
        // new label, and one that is updated and new shows only new after the last block.
        if (result.hasFreeComics) {
            holder.view.findViewById<ImageView>(R.id.freeLabelViewMore).visibility = View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelViewMore).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelViewMore).visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${result.title} is free")
        }
        if (result.isNew()) {
            holder.view.findViewById<ImageView>(R.id.freeLabelViewMore).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelViewMore).visibility = View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelViewMore).visibility = View.INVISIBLE
            Log.i("MoreAdapter", "${result.title} is new")
        }
        if (result.isUpdated()) {
            holder.view.findViewById<ImageView>(R.id.freeLabelViewMore).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelViewMore).visibility = View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelViewMore).visibility = View.VISIBLE
            Log.i("MoreAdapter", "${result.title} is updated")
        }
        if (result.isUpdated() && result.isNew()) {
            holder.view.findViewById<ImageView>(R.id.freeLabelViewMore).visibility =
                View.INVISIBLE
            holder.view.findViewById<ImageView>(R.id.newLabelViewMore).visibility =
                View.VISIBLE
            holder.view.findViewById<ImageView>(R.id.updatedLabelViewMore).visibility =
                View.INVISIBLE
            Log.i("MoreAdapter", "${result.title} is updated and new")
        }
        // Loads the second thumbnail entry, so each result needs at least two thumbnails. fit and
        // centerInside scale the image into the view's bounds, and the placeholder shows until it
        // loads.
        Picasso.get().load(result.thumbnails.get(1).url).placeholder(R.drawable.placeholder_comic).fit().centerInside()
            .into(holder.view.findViewById<ImageView>(R.id.searchresultThumb))
        // Saved for the holder's click listener, which reads it at tap time.
        holder.result = result

    }



    /**
     * Starts the fade_in animation on the given view.
     */
    fun setAnimation(view: View) {
        val animation = AnimationUtils.loadAnimation(view.context, R.anim.fade_in)
        view.startAnimation(animation)
    }


}
