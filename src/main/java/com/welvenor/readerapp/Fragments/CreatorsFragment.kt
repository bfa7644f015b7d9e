/*
 * Builds a two-column table of a comic's creators. onCreate takes the comic from the parent
 * ComicViewPageFragment when hosted there, and otherwise from ComicManager.selectedComic.
 * onCreateView then walks the creator list two at a time, inflating one row layout per pair and
 * filling its left and right cells through setCreator. The comic must be resolved in onCreate
 * before onCreateView runs, because a null comic leaves the table empty.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.R
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.ComicCreator

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class CreatorsFragment : Fragment() {
    private var comic : Comic? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("CreatorsFragment", "on Create")
        arguments?.let {
        }
        // The parent's comic wins; if the parent is not a ComicViewPageFragment or its comic is
        // null, the manager's current selection is used instead.
        comic = (parentFragment as? ComicViewPageFragment)?.comic ?: ComicManager.selectedComic
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The table is built in code and returned even when comic is null, in which case it has no
        // rows.
        val parentLayout = TableLayout(context)
        Log.d("CreatorsFragment", "on Create View: ${comic?.creatorsJson?.size} creators")
        comic?.let { comic ->
            val creators = comic.creatorsJson
            // The index steps by two, one row per pair: 5 creators gives rows at i = 0, 2 and 4,
            // so 3 rows, and the last row's right cell keeps whatever the layout inflated with.
            var i = 0
            while (i < creators.size) {
                // attachToRoot is false because the row is added to parentLayout below, not to
                // container.
                val contentLayout = inflater.inflate(R.layout.fragment_creators, container, false)
                // left cell holds the first creator of the pair
                setCreator(creators[i], contentLayout.findViewById<TextView>(R.id.leftCreatorNameView), contentLayout.findViewById<TextView>(R.id.leftCreatorRoleView))
                // right cell holds the second creator, if there is one
                if(i + 1 < creators.size) {
                    setCreator(creators[i + 1], contentLayout.findViewById<TextView>(R.id.rightCreatorNameView), contentLayout.findViewById<TextView>(R.id.rightCreatorRoleView))
                }
                // add row to parent table layout
                parentLayout.addView(contentLayout)
                i += 2
            }
        }
        return parentLayout
    }

    override fun onStart(){
        super.onStart()
        Log.d("CreatorsFragment", "on Start: Comic: ${comic?.title} ::: ${comic?.creatorsJson?.size} creators")
    }

    /**
     * Fills one cell, so it serves both the left and the right half of a row.
     */
    private fun setCreator(creator: ComicCreator, nameView: TextView, titleView: TextView) {
        nameView.text = creator.name
        titleView.text = creator.title
    }

    companion object {
        /**
         * Lets Java callers use CreatorsFragment.newInstance() directly; the attached arguments
         * bundle holds no entries.
         */
        @JvmStatic
        fun newInstance() : CreatorsFragment {
            return CreatorsFragment().apply {
                arguments = Bundle().apply {}
            }
        }
    }
}
