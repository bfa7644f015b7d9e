package com.welvenor.readerapp

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.otaliastudios.zoom.ZoomImageView

/** Feeds the page's touches to the tap detector and tells the reader whether the page is zoomed in. */
class ImageTouchListener(private val view: ZoomImageView, private val activity: ReaderActivity, private val gestureDetector: GestureDetector) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        // A zoom of 1 is the unzoomed page; anything above counts as zoomed.
        activity.setZoomed(view.zoom > 1f)
        // Returning false leaves the event to the zoom view for pinch and pan.
        return false
    }
}
