/*
 * Each of the three builders starts a Request.Builder, sets the method and any body, then passes
 * it through authIfRequired before building. Adding the header is therefore the one step they
 * share. Authorization is off unless the caller asks for it.
 */
package com.welvenor.readerapp.Utility

import com.google.gson.GsonBuilder
import com.welvenor.readerapp.InkyPenAPI
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds the requests to the backend API: URLs are [InkyPenAPI.BASE_URL] + path,
 * authorized requests carry the stored access token as a Bearer header.
 */
object RequestGen {
    /**
     * One form field name and value for postWithParams.
     */
    class Param(val name: String, val value: String)

    fun get(path: String, authorized: Boolean = false): Request {
        return authIfRequired(Request.Builder().url(InkyPenAPI.BASE_URL + path).get(), authorized).build()
    }

    /**
     * Gson turns any body object into JSON, sent with the UTF-8 JSON media type.
     */
    fun postJson(body: Any, path: String, authorized: Boolean = false): Request {
        val json = GsonBuilder().create().toJson(body)
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        return authIfRequired(Request.Builder().url(InkyPenAPI.BASE_URL + path).post(requestBody), authorized).build()
    }

    /**
     * needsAuth follows the vararg, so it can only be set by name, as needsAuth = true. Fields are
     * added in the order given, and no params gives an empty form.
     */
    fun postWithParams(path: String, vararg params: Param, needsAuth: Boolean = false): Request {
        val form = FormBody.Builder()
        for (param in params) {
            form.add(param.name, param.value)
        }
        return authIfRequired(Request.Builder().url(InkyPenAPI.BASE_URL + path).post(form.build()), needsAuth).build()
    }

    /**
     * The token is read from InkyPenAPI.ACCESS_TOKEN when the request is built. header replaces
     * any Authorization header already set, and the same builder is returned for chaining.
     */
    fun authIfRequired(builder: Request.Builder, requiresAuth: Boolean): Request.Builder {
        if (requiresAuth) {
            builder.header("Authorization", "Bearer " + InkyPenAPI.ACCESS_TOKEN)
        }
        return builder
    }
}
