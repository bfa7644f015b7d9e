/*
 * Reader menu with two mode buttons. Book mode has an empty listener, so taps do nothing, and
 * scroll mode only shows a centred long toast saying it is not yet implemented.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welvenor.readerapp.R

class ReaderMenuFragment : Fragment(){



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_readermenu, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.bookModeButton).setOnClickListener(View.OnClickListener {
            // Book mode does nothing.
        })
        requireView().findViewById<Button>(R.id.scrollModeButton).setOnClickListener(View.OnClickListener {
            // Uses the fragment's context, which is non-null while the attached view can receive
            // clicks.
            val toast =  Toast.makeText(this.context, "Not Yet Implemented!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        })
    }

}
