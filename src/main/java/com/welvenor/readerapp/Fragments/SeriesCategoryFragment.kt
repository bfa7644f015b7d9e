/*
 * Shows a named category of comics in a RecyclerView with a header and a sort button that flips
 * the display order. Callers fill name and thisComicList, or pass both directly, and then call
 * initializeAdapter. That call must come after the view exists, because every method finds its
 * views through requireView. A fragment whose name is still empty when its view is created removes
 * itself from the activity.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.R
import com.welvenor.readerapp.SeriesAdapter
import com.welvenor.readerapp.models.Comic

class SeriesCategoryFragment(): Fragment() {

    /**
     * Tracks the current order and is flipped on each tap of the sort button.
     */
    var isReversed = false
    var thisComicList:List<Comic> = listOf()
    var name = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_series_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("SeriesCategoryFragment","Init fragment $name")

        // Because of this check, name must be set before the view is created. The removal runs
        // through a normal commit, so it takes effect asynchronously.
        if (name == ""){
            Log.d("SeriesCategoryFragment","Removing extra fragment..")
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }

        (requireView().findViewById<ImageView>(R.id.sortButton)).setOnClickListener {
            reverseList()
        }

    }

    fun reverseList() {
        isReversed = !isReversed
        // With reverseLayout set, the list [A, B, C] reads C, B, A from the top. The order is
        // flipped by swapping the layout manager; the data stays the same.
        val manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, isReversed)
        (requireView().findViewById(R.id.series_recyclerView) as RecyclerView).layoutManager = manager
    }

    /**
     * Builds the adapter from the stored name and thisComicList fields.
     */
    fun initializeAdapter(){
        (requireView().findViewById<TextView>(R.id.categoryHeader)).text = name
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView)).layoutManager = LinearLayoutManager(activity)
        Log.i("SeriesCategoryFragment", "comics found for ${this.name}:${thisComicList.size}")
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView)).adapter = SeriesAdapter(thisComicList)
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView)).visibility = View.VISIBLE
    }

    /**
     * This overload uses its arguments without writing them into name or thisComicList.
     */
    fun initializeAdapter(comicsList:List<Comic>, name:String){
        (requireView().findViewById<TextView>(R.id.categoryHeader)).text = name
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView)).layoutManager = LinearLayoutManager(activity)
        Log.i("SeriesCategoryFragment", "comics found for $name:${comicsList.size}")
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView)).adapter = SeriesAdapter(comicsList)
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView)).visibility = View.VISIBLE
    }

    /**
     * Re-binds every row from the adapter's current data. If no adapter is set yet, this does
     * nothing.
     */
    fun refreshAdapter(){
        (requireView().findViewById<RecyclerView>(R.id.series_recyclerView))?.adapter?.notifyDataSetChanged()
    }

}
