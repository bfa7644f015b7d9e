/*
 * Sends an authorized form request that changes the password. Any 2xx response counts as success.
 * Other responses reach refused with their code and body text, empty when there is none, and
 * network failures go to onError.
 */
package com.welvenor.readerapp.Utility

import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueNonUiResponse

internal class SendNewPassword(val password: String, val onError: OnRequestException, val isCorrect: () -> Unit, val refused: (responseCode: Int, reason: String) -> Unit) : () -> Unit {
    override fun invoke() {
        val request = RequestGen.postWithParams("/account/changePassword", RequestGen.Param("password", password), needsAuth = true)
        LoginManager.client.enqueueNonUiResponse(request, { _, response ->
            if (response.isSuccessful) isCorrect() else refused(response.code, response.body?.string() ?: "")
        }, onError)
    }
}
