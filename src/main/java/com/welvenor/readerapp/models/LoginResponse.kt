/*
 * Decodes the token endpoint's reply into access and refresh tokens plus expiry.
 */
package com.welvenor.readerapp.models

import com.google.gson.GsonBuilder

class LoginResponse(val access_token:String,val refresh_token:String,val expires_in:String) {


    companion object {

        /**
         * Expects a JSON object whose keys match the property names access_token, refresh_token
         * and expires_in.
         */
        fun parse(jsonText:String?):LoginResponse {
            val gson= GsonBuilder().create();
            return gson.fromJson(jsonText, LoginResponse::class.java)
        }
    }
}
