/*
 * Makes each search cell open SeriesViewActivity for its result. The chosen series is handed over
 * through SeriesController.currentSeries rather than through intent extras.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.models.SearchResult

class SearchViewHolder(val view: View, var result: SearchResult? = null) :
    RecyclerView.ViewHolder(view) {
    init {
        // The listener is set once but reads result at tap time, so rebinding changes the target.
        // A null result still opens the screen, with currentSeries set to null.
        view.setOnClickListener {
            var intent: Intent = Intent(view.context, SeriesViewActivity::class.java)
            Log.d("SearchViewHolder", "Clicked on series: id: " + result?.series_id)
            SeriesController.currentSeries = result?.toSeries()
            view.context.startActivity(intent)
        }
    }
}
