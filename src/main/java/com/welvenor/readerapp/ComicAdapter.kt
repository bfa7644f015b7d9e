/*
 * Binds a list of comics to search-result rows, each with a title, a "free" badge and a thumbnail.
 * Every bind sets the badge visibility and the image in both cases, because views are recycled and
 * would otherwise keep the previous comic's state. The comic is stored on the ComicViewHolder at
 * the end of the bind. The list is public and mutable, so the item count always follows its
 * current size.
 */
package com.welvenor.readerapp

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.models.Comic
import com.squareup.picasso.Picasso

class ComicAdapter(var comics: ArrayList<Comic>): RecyclerView.Adapter<ComicViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComicViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.search_list_item, parent, false)
        return ComicViewHolder(view)
    }

    override fun getItemCount(): Int = comics.size

    override fun onBindViewHolder(holder: ComicViewHolder, position: Int) {
        val result = comics[position]

        // (title) to comic_viewholder
        holder.view.findViewById<TextView>(R.id.searchResultTitle).text = result.title
        Log.d("ComicAdapter", "Comic: ${result.title}")

        // if comic is free, loads free symbol
        if(result.isFree) {
            Log.d("ComicAdapter", "Comic is free: ${result.title}")
            holder.view.findViewById<ImageView>(R.id.freeLabelViewMore)
                .visibility = View.VISIBLE
        } else {
            holder.view.findViewById<ImageView>(R.id.freeLabelViewMore).visibility = View.INVISIBLE
        }

        // loads thumbnail
        if(result.thumbnails.size > 1) {
            Picasso.get().load(result.thumbnails[1].url)
                .fit()
                .centerInside()
                .placeholder(R.drawable.placeholder_comic)
                .into(holder.view.findViewById<ImageView>(R.id.searchresultThumb))

            Log.i("ComicAdapter", "ThumbnailArrayLength: ${result.thumbnails.size}")
        }
        else {
            Picasso.get().load(R.drawable.placeholder_comic_not_ingested)
                .fit()
                .centerInside()
                .into(holder.view.findViewById<ImageView>(R.id.searchresultThumb))
        }
        holder.result = result

    }
}
