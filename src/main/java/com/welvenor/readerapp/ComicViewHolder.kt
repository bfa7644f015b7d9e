/*
 * Holds one comic row in a RecyclerView and opens ReaderActivity when the row is tapped, passing
 * the bound comic's id and series id as string extras.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.models.Comic

class ComicViewHolder constructor(val view: View, var result: Comic? = null) :
    RecyclerView.ViewHolder(view) {
    init {
        view.setOnClickListener {
            val intent = Intent(view.context, ReaderActivity::class.java)
            // result is read when the row is clicked, so it can be bound after construction.
            intent.putExtra(COMIC_ID, result?.id.toString())
            intent.putExtra(SERIES_ID, result?.seriesId.toString())
            view.context.startActivity(intent)
        }
    }

    companion object {
        val COMIC_ID = "COMIC_ID"
        val SERIES_ID = "SERIES_ID"
    }
}
