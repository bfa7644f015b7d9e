/*
 * Holds one store row and opens SeriesViewActivity when it is tapped, passing the series through
 * the shared SeriesController.currentSeries and its large thumbnail URL as an intent extra.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.models.Series

class StoreViewHolder(val view: View, var selectedSeries: Series? = null) : RecyclerView.ViewHolder(view) {
    companion object {
        val SOURCE  = "SOURCE"
        val THUMB_LARGE  = "THUMB LARGE"
    }

    init {
        view.setOnClickListener {
            val serverIntent = Intent(view.context, SeriesViewActivity::class.java)
            serverIntent.putExtra(SOURCE, "Store")
            // Null when no series has been bound yet or it has no large thumbnail.
            serverIntent.putExtra(THUMB_LARGE, selectedSeries?.largeThumbnail?.url)
            SeriesController.currentSeries = selectedSeries
            view.context.startActivity(serverIntent)
        }
    }
}
