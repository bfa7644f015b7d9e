/*
 * Supplies a ViewPager2 with one ComicViewPageFragment per comic in the list, giving each page its
 * comic, the shared series and its neighbouring comics.
 */
package com.welvenor.readerapp

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.welvenor.readerapp.Fragments.ComicViewPageFragment
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.Series

class ComicViewAdapter(private val comics: List<Comic>, private val series: Series, fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager,lifecycle)
{
    override fun getItemCount(): Int {
        return comics.size
    }

    override fun createFragment(position: Int): Fragment {
        Log.i("ComicViewAdapter","${"Items in ComicView: "}${itemCount}")
        var nextComic : Comic?= null
        var prevComic : Comic? = null
        // Only positions before the last have a next comic; with three comics, position 2 fails 2
        // < 2 and keeps null.
        if(position < comics.size-1)
        {
            nextComic = comics[position+1]
        }
        // Position 0 gets a null previous comic.
        if(position >= 1)
        {
            prevComic = comics[position-1]
        }
        return ComicViewPageFragment(comics[position], series, nextComic, prevComic)
    }
}
