package com.welvenor.readerapp

import android.view.GestureDetector
import android.view.MotionEvent
import com.otaliastudios.zoom.ZoomImageView

/** A tap on a page shows or hides the reader menus. */
class ImageGestureListener(private val activity: ReaderActivity, private val view: ZoomImageView) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Claiming the down event lets the detector follow the gesture through to a tap.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    /**
     * Fires only once a double tap is ruled out.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        activity.toggleReaderMenuAnimation()
        return true
    }
}
