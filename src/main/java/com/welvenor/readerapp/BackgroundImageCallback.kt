/*
 * Picasso callback for the series background image: on a successful load it fades in the
 * activity's background ImageView and makes it visible on the UI thread, and on failure it only
 * logs.
 */
package com.welvenor.readerapp

import android.util.Log
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback

class BackgroundImageCallback(
    private val url: String,
    private val activity: SeriesViewActivity) : Callback {

    override fun onSuccess() {
        Log.i("SeriesViewActivity", "Added url: " + url)

        activity.runOnUiThread {
            // The fade and reveal happen only while the view is still invisible, so later
            // successful loads swap the image without animating again.
            if (activity.findViewById<ImageView>(R.id.backgroundImage).visibility == View.INVISIBLE) {
                activity.setAnimation(activity.findViewById(R.id.backgroundImage))

                activity.findViewById<ImageView>(R.id.backgroundImage).visibility = View.VISIBLE
            }
        }
    }

    override fun onError(e: Exception?) {
        Log.e("SeriesViewActivity", "Error loading background image")
    }

}
