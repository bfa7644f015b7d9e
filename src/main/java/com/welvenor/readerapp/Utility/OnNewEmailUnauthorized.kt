/*
 * Turns a failed login check before an email change into the refused callback with a fixed reason,
 * using -1 when there is no response code.
 */
package com.welvenor.readerapp.Utility

internal class OnNewEmailUnauthorized(val refused: (responseCode: Int, reason: String) -> Unit) : (LoginManager.AuthFailReason) -> Unit {
    override fun invoke(reason: LoginManager.AuthFailReason) {
        refused(reason.responseCode ?: -1, "Must be logged in to change email.")
    }
}
