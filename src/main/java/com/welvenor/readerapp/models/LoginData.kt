/*
 * Carries login or signup credentials, or a refresh token, and turns itself into POST requests.
 * RequestGen.postJson receives the object itself, so its four fields form the body.
 */
package com.welvenor.readerapp.models

import com.google.gson.GsonBuilder
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.Utility.RequestGen
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every parameter defaults to null, so a caller passes only what an endpoint needs, such as
 * username and password, or refresh_token alone.
 */
class LoginData(username:String?=null, email:String?=null, password:String?=null, refresh_token:String?=null) {
    val username:String?
    val email:String?
    val password:String?
    val refresh_token: String?
    init {
        this.username = username
        this.email = email
        this.password = password
        this.refresh_token = refresh_token
    }
    private fun createRequest(userData:LoginData,relativeUrl:String):Request {
        val gson= GsonBuilder().create();
        var jOb = gson.toJson(userData);
        val url =  InkyPenAPI.BASE_URL + relativeUrl
        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody: RequestBody = jOb.toString().toRequestBody(mediaType)
        return Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

    }
    fun createSignupRequest():Request {
        return RequestGen.postJson(this,"/account/signupCustomer")
    }
    /**
     * Sends the same object shape as signup; only the endpoint path differs.
     */
    fun createLoginRequest():Request {
        return RequestGen.postJson(this,"/account/token")
    }
}
