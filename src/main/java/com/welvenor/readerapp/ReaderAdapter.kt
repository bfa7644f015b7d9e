/*
 * Shows one comic page per item. Picasso loads each position's URL string into the ZoomImageView
 * of an inflated comic_page_item, and the item count equals the number of pages.
 */
package com.welvenor.readerapp

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.otaliastudios.zoom.ZoomImageView
import com.squareup.picasso.Picasso

class ReaderAdapter(val pages: List<String>) : RecyclerView.Adapter<ReaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReaderViewHolder {
        val layout = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.comic_page_item, parent, false)
        return ReaderViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return pages.size
    }

    override fun onBindViewHolder(holder: ReaderViewHolder, position: Int) {
        val imageURL = pages[position]
        Picasso.get().load(imageURL).into(holder.view.findViewById<ZoomImageView>(R.id.BookModeImage))
    }
}
