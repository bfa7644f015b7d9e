/*
 * Shows the user's comics as a three-column grid inside MyBooksActivity, reading the host's
 * freeOnly flag to choose between its free comics and ComicManager's purchased comics. Each
 * onStart rebuilds the grid's layout manager and adapter, and onStop clears both. A progress bar
 * owned by the activity is hidden after the grid's first completed layout. In free-only mode a
 * close control clears the flag and asks the activity to fetch and display again.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvenor.readerapp.ComicAdapter
import com.welvenor.readerapp.MyBooksActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.Comic

class MyBooksFragment : Fragment() {
    /**
     * Taken from the host activity's layout rather than this fragment's view, so the activity must
     * contain myBooksProgressBar or the !! in onStart throws.
     */
    lateinit var progressBar: ProgressBar
    lateinit var ownedComics:ArrayList<Comic>
    /**
     * Set once the grid has laid out, so the progress bar is hidden only the first time; nothing
     * in this class resets it.
     */
    var hasLoaded:Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mybooks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    override fun onStart() {
        super.onStart();
        // The host is expected to be a MyBooksActivity; showComics casts to it and throws
        // ClassCastException otherwise.
        progressBar = activity?.findViewById(R.id.myBooksProgressBar)!!
        showComics();
    }

    override fun onStop() {
        super.onStop()
        // Dropping the layout manager and adapter on stop lets showComics attach fresh ones on the
        // next start.
        requireView().findViewById<RecyclerView>(R.id.search_recyclerView).layoutManager = null
        requireView().findViewById<RecyclerView>(R.id.search_recyclerView).adapter = null
    }

    private fun showComics() {
        val mybooksActivity = (activity as MyBooksActivity)
        // The close label and close image both clear freeOnly and refetch, so either one returns
        // the screen to purchased comics.
        if ((activity as MyBooksActivity).freeOnly){
            requireView().findViewById<LinearLayout>(R.id.closeButtonLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.closeButtonText).setOnClickListener {
                mybooksActivity.freeOnly = false
                mybooksActivity.fetchAndDisplayComics();
            }
            requireView().findViewById<ImageView>(R.id.closeButtonImage).setOnClickListener {
                mybooksActivity.freeOnly = false
                mybooksActivity.fetchAndDisplayComics()
            }
        }else{
            requireView().findViewById<LinearLayout>(R.id.closeButtonLayout).visibility = View.GONE
        }
        requireView().findViewById<RecyclerView>(R.id.search_recyclerView).layoutManager =
            object: GridLayoutManager(activity, 3){
                // The expectation here is that by the time the Grid has finished drawing itself,
                // the progress bar should be able to stop.
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    // onLayoutCompleted runs after every layout pass, and the flag limits the
                    // visibility change to the first one.
                    if (!hasLoaded){
                        hasLoaded = true;
                        progressBar.visibility = View.INVISIBLE
                    }
               }
            }

        // Free mode copies the activity's free list, so later changes to that list do not reach
        // the adapter.
        if ((activity as MyBooksActivity).freeOnly){
            ownedComics = ArrayList((activity as MyBooksActivity).freeComics);
            Log.d("MyComicsActivity","Setting MyComicsAdapter to free comics...")
            requireView().findViewById<RecyclerView>(R.id.search_recyclerView).adapter = ComicAdapter(ownedComics)
        }
        else if (!ComicManager.purchasedComics.isEmpty() && !(activity as MyBooksActivity).freeOnly){
            // This local copy hides the field until it is assigned below.
            var ownedComics:ArrayList<Comic> = ArrayList(ComicManager.purchasedComics);
            var toRemove:ArrayList<Comic> = ArrayList<Comic>();
            // Comics to drop are collected first and removed afterwards, because removing during
            // the for loop would throw ConcurrentModificationException. For example, 5 purchased
            // comics with 2 lacking thumbnails leave 3 in the grid.
            for (comic in ownedComics){
                Log.d("MyBooksFragment","thumbURL: " + comic.thumbnails.size)
                if (comic.thumbnails.size < 1){
                    toRemove.add(comic)
                    Log.w("MyBooksFragment","Removing ${comic.title} from My Books because it most likely is not ingested. " +
                            "Reason for removal: missing thumbnails. (Comic ID: ${comic.id})")
                }
            }
            for (removable in toRemove){
                ownedComics.remove(removable);
            }

            this.ownedComics = ownedComics;
            Log.d("MyComicsActivity","Setting MyComicsAdapter to owned comics...")
            requireView().findViewById<RecyclerView>(R.id.search_recyclerView).adapter = ComicAdapter(ownedComics)
        }

    }


}
