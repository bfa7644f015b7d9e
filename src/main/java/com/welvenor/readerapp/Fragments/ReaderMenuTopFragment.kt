/*
 * Top bar of the reader whose close button and close label both call exitReader on the hosting
 * ReaderActivity. The host is captured once when the view is created.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.welvenor.readerapp.R
import com.welvenor.readerapp.ReaderActivity

class ReaderMenuTopFragment: Fragment(){

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_readermenutop, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Casting the view's context assumes the layout was inflated with a ReaderActivity
        // context; hosting this fragment elsewhere throws ClassCastException here.
        val curActivity = view.context as ReaderActivity;
        requireView().findViewById<Button>(R.id.readerCloseButton).setOnClickListener(View.OnClickListener {
                curActivity.exitReader();
            })
        // The label gets the same listener so a tap on the text closes the reader as well as a tap
        // on the button.
        requireView().findViewById<TextView>(R.id.readerCloseText).setOnClickListener(View.OnClickListener {
            curActivity.exitReader();
        })
    }

}
