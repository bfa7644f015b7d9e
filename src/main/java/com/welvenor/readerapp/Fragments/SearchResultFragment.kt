/*
 * Inflates the search-result layout and hides its search-term label as soon as the view is
 * created. INVISIBLE keeps the label's space in the layout, unlike GONE.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.R

class SearchResultFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_searchresult, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireView().findViewById(R.id.searchTermTextView) as TextView).visibility = View.INVISIBLE
    }
}
