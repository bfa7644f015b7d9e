/*
 * Holds one grid cell. Clicking it puts the cell's series into SeriesController.currentSeries,
 * then opens SeriesViewActivity with a "Store" source, the large thumbnail URL and an
 * IS_MORE_ACTIVITY flag.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.models.Series

class MoreViewHolder(val view: View, var selectedSeries: Series? = null) : RecyclerView.ViewHolder(view) {
    companion object {
        val SOURCE = "SOURCE"
        val THUMB_LARGE = "THUMB LARGE"
    }

    init {
        view.setOnClickListener {
            val intent = Intent(view.context, SeriesViewActivity::class.java)
            intent.putExtra(SOURCE, "Store")
            // selectedSeries is read at click time, so a cell with no bound series sends a null
            // URL.
            intent.putExtra(THUMB_LARGE, selectedSeries?.largeThumbnail?.url)
            intent.putExtra("IS_MORE_ACTIVITY", true)

            SeriesController.currentSeries= selectedSeries

            view.context.startActivity(intent)
        }
    }
}
