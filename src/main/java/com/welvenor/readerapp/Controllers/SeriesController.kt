/*
 * Holds the currently selected series as a shared nullable value, initially null.
 */
package com.welvenor.readerapp.Controllers

import com.welvenor.readerapp.models.SeriesItem

object SeriesController {
    var currentSeries: SeriesItem? = null
}
