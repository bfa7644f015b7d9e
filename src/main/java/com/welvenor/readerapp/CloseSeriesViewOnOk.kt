/*
 * Dialog button handler that finishes the given SeriesViewActivity, whichever button fired it.
 */
package com.welvenor.readerapp

import android.content.DialogInterface

internal class CloseSeriesViewOnOk(private val activity: SeriesViewActivity) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        activity.finish()
    }
}
