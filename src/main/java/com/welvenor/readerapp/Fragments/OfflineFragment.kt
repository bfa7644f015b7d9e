/*
 * Offline screen with a single retry button that asks the hosting MainActivity to reload.
 * newInstance just builds an empty fragment.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.MainActivity
import com.welvenor.readerapp.R

class OfflineFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a MainActivity, otherwise the cast throws when the button is clicked.
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener {
            (activity as MainActivity).reLoad()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = OfflineFragment()
    }
}
