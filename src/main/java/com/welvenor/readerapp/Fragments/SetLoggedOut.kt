/*
 * An auth-failure callback that marks the user as not logged in by setting the shared reference to
 * false, whatever the failure reason.
 */
package com.welvenor.readerapp.Fragments

import com.welvenor.readerapp.Utility.LoginManager

import java.util.concurrent.atomic.AtomicReference

internal class SetLoggedOut(val isLoggedIn: AtomicReference<Boolean?>) : ((LoginManager.AuthFailReason) ->  Unit) {
    override fun invoke(it: LoginManager.AuthFailReason) {
        isLoggedIn.set(false)
    }
}
