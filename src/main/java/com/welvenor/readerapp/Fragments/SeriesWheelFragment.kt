/*
 * Shows one horizontally scrolling row of series for a named group, looked up in
 * StoreController.seriesGroups by the name passed through newInstance. onViewCreated sets up the
 * layout manager, overscroll, the optional loop-back scrolling and two taps that open
 * MoreActivity. The row itself is filled later: onResume calls fetchSeries, whose callback
 * installs a StoreAdapter on the UI thread. The progress bar stays visible until the first
 * completed layout, an empty result hides the whole row, and both tap handlers do nothing until
 * that adapter has been set.
 */
package com.welvenor.readerapp.Fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.MainActivity
import com.welvenor.readerapp.MoreActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.StoreAdapter
import com.welvenor.readerapp.models.Series
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

/**
 * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads them
 * back.
 */
private const val ARG_SERIES_NAME = "seriesName"
private const val ARG_AUTHORIZED = "authorized"

/**
 * A simple [Fragment] subclass.
 * Use the [SeriesWheelFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SeriesWheelFragment : Fragment() {
    private var seriesName: String? = null
    private var authorized: Boolean = false
    /**
     * Resolved in onViewCreated and null when seriesName has no entry in
     * StoreController.seriesGroups; the header then stays blank, fetchSeries only logs an error,
     * and the loop listener returns early.
     */
    private var sg: StoreController.SeriesGroup? = null
    /**
     * Flipped once per fragment instance by the first completed layout, so the progress bar is
     * hidden only once.
     */
    internal var hasLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            seriesName = it.getString(ARG_SERIES_NAME)
            authorized = it.getBoolean(ARG_AUTHORIZED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_series_wheel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The enter transition is held until the setup below is done and released at the end of
        // this method.
        postponeEnterTransition()

        sg = StoreController.seriesGroups[seriesName]
        val headerView = requireView().findViewById<TextView>(R.id.headerView)
        headerView.text = sg?.title
        val cntx = activity

        // Anonymous subclass that hooks onLayoutCompleted to hide the spinner; it is built
        // vertical, but the next step switches it to horizontal.
        val linearLayoutManager = object : LinearLayoutManager(cntx, VERTICAL, false) {
            override fun onLayoutCompleted(state: RecyclerView.State?) {
                super.onLayoutCompleted(state)
                if (!hasLoaded) {
                    hasLoaded = true
                    requireView().findViewById<ProgressBar>(R.id.wheelProgressBar).visibility =
                        View.INVISIBLE
                }
            }
        }
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.series_recycler).layoutManager =
            linearLayoutManager
        OverScrollDecoratorHelper.setUpOverScroll(
            requireView().findViewById(R.id.series_recycler),
            OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL
        )
        // Loop-back scrolling is a global switch on MainActivity, checked only when the view is
        // created.
        if (MainActivity.scrollInfiniteLoop) {
            makeInfiniteLoop(linearLayoutManager)
        }

        requireView().findViewById<TextView>(R.id.moreBtn).setOnClickListener {
            // The list reaches MoreActivity through shared StoreController state, not through the
            // intent; only the title travels as an extra.
            StoreController.selectedMoreWheel = sg?.seriesList
            Log.d("SeriesWheel", "${sg?.seriesList!!.size} in ${sg?.title}")
            val intent = Intent(view.context, MoreActivity::class.java)
            intent.putExtra("WHEEL_TITLE", sg?.title.toString())
            // The adapter is set only by the fetchSeries callback, so taps made before the first
            // fetch completes are ignored.
            if (requireView().findViewById<RecyclerView>(R.id.series_recycler).adapter != null) {
                view.context.startActivity(intent)
            }
        }
        // A tap on the header does the same as the More button, without the log line.
        requireView().findViewById<TextView>(R.id.headerView).setOnClickListener {
            StoreController.selectedMoreWheel = sg?.seriesList
            val intent = Intent(view.context, MoreActivity::class.java)
            intent.putExtra("WHEEL_TITLE", sg?.title.toString())
            if (requireView().findViewById<RecyclerView>(R.id.series_recycler).adapter != null) {
                view.context.startActivity(intent)
            }
        }
        startPostponedEnterTransition()
    }

    /**
     * Adds a scroll listener that snaps the row back to position 0 whenever the first visible
     * position is a whole multiple of the group's series count. For example, with 5 series, first
     * visible position 5 or 10 triggers scrollToPosition(0); position 0 itself is skipped, so the
     * check does not fire while the row is at the start.
     */
    private fun makeInfiniteLoop(linearLayoutManager: LinearLayoutManager) {
        requireView().findViewById<RecyclerView>(R.id.series_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (sg == null) {
                    return
                }

                // Jump back to the start once a full cycle of the series has scrolled past
                val firstPos = linearLayoutManager.findFirstVisibleItemPosition()
                if (firstPos != 0) {
                    if (firstPos.rem(sg!!.series.size) == 0) {
                        recyclerView.layoutManager!!.scrollToPosition(0)
                    }
                }
            }
        })
    }

    /**
     * Asks the group to fetch with the authorized flag; the callback may arrive off the main
     * thread, so all view work is posted with runOnUiThread.
     */
    private fun fetchSeries() {
        if (sg == null) {
            Log.e("SeriesWheelFragment", "No SeriesGroup for $seriesName!")
        } else {
            sg!!.fetchIfChanged(authorized) { seriesList: List<Series> ->
                activity?.runOnUiThread {
                    // The view can be destroyed before the callback runs; returning here keeps
                    // requireView from throwing.
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<RecyclerView>(R.id.series_recycler).adapter =
                        StoreAdapter(seriesList)
                    // An empty list collapses every part of the row, spinner included, so the
                    // group takes no space on screen.
                    if (seriesList.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.headerView).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.moreBtn).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.imageView7).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.series_recycler).visibility =
                            View.GONE
                        requireView().findViewById<ProgressBar>(R.id.wheelProgressBar).visibility =
                            View.GONE
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen requests the series again through
        // fetchIfChanged.
        fetchSeries()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SeriesWheelFragment.
         */
        @JvmStatic
        fun newInstance(seriesName: String, authorized: Boolean) =
            SeriesWheelFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SERIES_NAME, seriesName)
                    putBoolean(ARG_AUTHORIZED, authorized)
                }
            }
    }
}
