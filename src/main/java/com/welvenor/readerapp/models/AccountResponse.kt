/*
 * Models the account endpoint's JSON body and builds the request for it, with parsing done by Gson
 * field-name mapping.
 */
package com.welvenor.readerapp.models

import com.google.gson.GsonBuilder
import com.welvenor.readerapp.Utility.RequestGen
import okhttp3.Request

class AccountResponse(val email: String, val verified: Boolean, val auth0id: String, val userid: Int, val subscription: Any, val settings: Any, val purchases: Array<Any>) {
    companion object {
        /**
         * The getter builds a new Request on every access.
         */
        val request: Request
            get() = RequestGen.get("/account", true)

        /**
         * Gson fills fields without running the constructor, so a key absent from the JSON leaves
         * that property null despite its non-null type.
         */
        fun parse(jsonText: String) : AccountResponse
            = GsonBuilder().create().fromJson(jsonText, AccountResponse::class.java)
    }
}
