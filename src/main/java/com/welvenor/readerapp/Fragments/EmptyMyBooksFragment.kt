/*
 * Shows the placeholder screen for an empty My Books list, with buttons that open the store,
 * search and login screens. On every start it asks LoginManager.checkAuthorized whether the user
 * is signed in and, on the UI thread, switches the message and the sign-in link through
 * setSignInState. The free-comics link instead calls back into the host, which must be a
 * MyBooksActivity, turning on freeOnly and then asking it to fetch and display comics again.
 */
package com.welvenor.readerapp.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.LoginActivity
import com.welvenor.readerapp.MyBooksActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.SearchActivity
import com.welvenor.readerapp.StoreActivity
import com.welvenor.readerapp.Utility.LoginManager

class EmptyMyBooksFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_emptymybooks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.menuStoreButton).setOnClickListener {
            startActivity(Intent(requireActivity(), StoreActivity::class.java))
        }
        requireView().findViewById<Button>(R.id.menuSearchButton).setOnClickListener {
            startActivity(Intent(requireActivity(), SearchActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.signInView).setOnClickListener {
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
        }
        // The host is cast to MyBooksActivity, so any other host activity throws here; freeOnly is
        // set before fetchAndDisplayComics is called.
        requireView().findViewById<TextView>(R.id.readFreeComicsLinkView).setOnClickListener {
            System.out.println("Activity; " + activity?.javaClass?.kotlin + "; parent: " + activity?.parent?.javaClass?.kotlin);
            (activity as MyBooksActivity).freeOnly = true
            (activity as MyBooksActivity).fetchAndDisplayComics()

        }
    }

    override fun onStart() {
        super.onStart()
        // The first callback means signed in and the second means not signed in; both are posted
        // to the UI thread and skipped when the view is gone, because setSignInState calls
        // requireView, which throws once the view is destroyed.
        LoginManager.checkAuthorized(requireActivity().applicationContext, { activity?.runOnUiThread { if (view != null) setSignInState(true) } }, { activity?.runOnUiThread { if (view != null) setSignInState(false) } })

    }

    /**
     * Signed in shows the empty-list message and hides the link; INVISIBLE keeps its space, so the
     * layout does not shift. Signed out shows the not-signed-in message with the link visible.
     */
    private fun setSignInState(isSignedIn: Boolean) {
        requireView().findViewById<TextView>(R.id.textView2).text = if (isSignedIn) "My Books Is empty!" else "Not signed in!"
        requireView().findViewById<TextView>(R.id.signInView).visibility = if (isSignedIn) View.INVISIBLE else View.VISIBLE
    }

    override fun onPause(){
        super.onPause()
    }
}
