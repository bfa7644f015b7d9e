/*
 * ViewPager2 adapter that creates one fragment per Page on demand, by position.
 */
package com.welvenor.readerapp

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.welvenor.readerapp.Fragments.LastPageFragment
import com.welvenor.readerapp.Fragments.ReaderPageFragment
import com.welvenor.readerapp.models.Page

/** One page fragment per comic page; the appended last item is the reader's last page. */
class BookModeFragmentAdapter(private val pages: List<Page>, private val seriesID: String, fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = pages.size

    override fun createFragment(position: Int): Fragment {
        // Only the page at the last index gets LastPageFragment, which also receives seriesID.
        // With 10 pages, positions 0 to 8 are reader pages and 9 is the last page. An empty list
        // gives no items, so this is never called.
        return if (position == pages.lastIndex) LastPageFragment(pages[position], seriesID) else ReaderPageFragment(pages[position])
    }
}
