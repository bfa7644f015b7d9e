/*
 * Handles the response to a login request. On 200 it parses the returned login data and stores the
 * logged-in state, then reloads InkyPenAPI. After that it fetches the account status, which ends
 * in loginAccepted, or in refusal or error through OnLoginStatusFail.
 */
package com.welvenor.readerapp.Utility

import android.content.Context
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.models.LoginData
import com.welvenor.readerapp.models.LoginResponse
import java.util.Date
import okhttp3.Call
import okhttp3.Response

internal class OnLoginResponse(val context: Context, val data: LoginData, val requestDate: Date, val loginAccepted: OnLogInAccepted, val loginRefused: OnLogInRefused, val onError: OnRequestException) : (Call, Response) -> Unit {
    override fun invoke(call: Call, response: Response) {
        if (response.code == 200) {
            val loginResponse = LoginResponse.parse(response.body?.string())
            // The stored name is the username, falling back to the email when the username is
            // null.
            LoginManager.setLoggedInState(context, data.username ?: data.email, loginResponse, requestDate)
            InkyPenAPI.loadState(context)
            // Runs only after the new state is stored and reloaded, so InkyPenAPI already holds it
            // when the status is fetched.
            LoginManager.fetchStatus(loginAccepted, OnLoginStatusFail(onError, loginRefused))
        } else {
            // Every code other than 200 is a refusal; a 401 calls loginRefused(401).
            loginRefused(response.code)
        }
    }
}
