/*
 * A success callback that records a completed login by setting the shared reference to true.
 */
package com.welvenor.readerapp.Fragments

import java.util.concurrent.atomic.AtomicReference

internal class SetLoggedIn(val isLoggedIn: AtomicReference<Boolean?>) : (() ->  Unit) {
    override fun invoke() {
        isLoggedIn.set(true)
    }

}
