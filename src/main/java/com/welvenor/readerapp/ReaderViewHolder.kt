/*
 * Wraps a RecyclerView row view and defines a SERIES_ID key string.
 */
package com.welvenor.readerapp

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ReaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    companion object {
        val SERIES_ID = "SERIES_ID"
    }
}
