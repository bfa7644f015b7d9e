/*
 * Sends an authorized form request that changes the account email. On a 2xx response it stores the
 * new address under EMAIL and reloads InkyPenAPI before reporting success. Other responses reach
 * refused with their code and body text, and network failures go to onError.
 */
package com.welvenor.readerapp.Utility

import android.content.Context
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueNonUiResponse

internal class SendNewEmail(val email: String, val onError: OnRequestException, val context: Context, val isCorrect: () -> Unit, val refused: (responseCode: Int, reason: String) -> Unit) : () -> Unit {
    override fun invoke() {
        val request = RequestGen.postWithParams("/account/changeEmail", RequestGen.Param("email", email), needsAuth = true)
        LoginManager.client.enqueueNonUiResponse(request, { _, response ->
            if (response.isSuccessful) {
                // commit writes synchronously, so the loadState call right after reads the new
                // address.
                LoginManager.getPrefs(context).edit().putString("EMAIL", email).commit()
                InkyPenAPI.loadState(context)
                isCorrect()
            } else {
                // A missing body becomes an empty reason.
                refused(response.code, response.body?.string() ?: "")
            }
        }, onError)
    }
}
