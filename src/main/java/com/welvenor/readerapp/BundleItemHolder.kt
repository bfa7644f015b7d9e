/*
 * Wraps one grid cell; on tap, it makes the bound comic the selected comic in ComicManager and
 * opens ComicViewActivity.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.Comic

class BundleItemHolder (val view: View, var result: Comic? = null): RecyclerView.ViewHolder(view)
{
    init {
        view.setOnClickListener{goToComicView()}
    }

    /**
     * result stays null until onBindViewHolder sets it, so a tap before binding selects null.
     */
    private fun goToComicView() {
        Log.d("SeriesAdapter", "got to Series " + result?.title)
        ComicManager.selectedComic = result
        with(Intent(view.context, ComicViewActivity::class.java)) {
            view.context.startActivity(this)
        }
    }
}
