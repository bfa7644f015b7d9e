package com.welvenor.readerapp.Controllers

/**
 * Holds one app-wide screen name that starts as "Store" until reassigned.
 */
object GoBackManager {

    /**
     * Screen to return to when navigating back.
     */
    var sourceScreen: String = "Store"
}
