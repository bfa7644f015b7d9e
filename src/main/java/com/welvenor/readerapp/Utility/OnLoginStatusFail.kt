/*
 * Turns an AuthFailReason into login callbacks: an exception goes to onError with no call,
 * otherwise loginRefused gets the code or -1.
 */
package com.welvenor.readerapp.Utility

internal class OnLoginStatusFail(val onError : OnRequestException, val loginRefused : (response_code: Int) -> Unit) : (LoginManager.AuthFailReason) -> Unit{

    override fun invoke(state: LoginManager.AuthFailReason) {
        if(state.ex != null){
            onError(null, state.ex)
        } else {
            loginRefused(state.responseCode ?: -1)
        }
    }
}
