/*
 * Provides the back bar at the top of a screen: a back arrow and a label that call the host's
 * goBack when the host implements GoBackActivity, and otherwise finish the activity. The label
 * reads "Back to " plus a screen name chosen by host type: GoBackManager.sourceScreen for the
 * series, comic and bundle screens, "Store" for MoreActivity, and nothing for any other host. All
 * of this is wired once per view creation in onViewCreated.
 */
package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welvenor.readerapp.BundleActivity
import com.welvenor.readerapp.ComicViewActivity
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Interfaces.GoBackActivity
import com.welvenor.readerapp.MoreActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.SeriesViewActivity

class GoBackFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("MenuBarFragment", "onCreateView")
        return inflater.inflate(R.layout.fragment_goback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentActivity = activity
        // The arrow and the label get the same handler, so tapping either one acts the same way.
        if (currentActivity is GoBackActivity) {
            requireView()
                .findViewById<ImageView>(R.id.backArrow)
                .setOnClickListener { (currentActivity as GoBackActivity?)?.goBack() }
            requireView()
                .findViewById<TextView>(R.id.backText)
                .setOnClickListener { (currentActivity as GoBackActivity?)?.goBack() }
        }
        else {
            requireView()
                .findViewById<ImageView>(R.id.backArrow)
                .setOnClickListener { activity?.finish() }
            requireView()
                .findViewById<TextView>(R.id.backText)
                .setOnClickListener { activity?.finish() }
        }
        // For example, in MoreActivity the label becomes "Back to Store", and in an unlisted
        // activity it is just "Back to ". sourceScreen is read only here, so later changes to it
        // show only after the view is created again.
        var previousScreen = when (activity) {
            is SeriesViewActivity -> GoBackManager.sourceScreen
            is ComicViewActivity -> GoBackManager.sourceScreen
            is BundleActivity -> GoBackManager.sourceScreen
            is MoreActivity -> "Store"
            else -> ""
        }

        requireView()
            .findViewById<TextView>(R.id.backText).text = "Back to " + previousScreen
    }

    fun SetPreviousText(previous: String) {
    }
}
