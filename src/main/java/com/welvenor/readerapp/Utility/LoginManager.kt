/*
 * Handles signing in, token refresh, password and email changes, and fetching account details, all
 * through one shared OkHttpClient whose callbacks do not run on the UI thread. Logging in with a
 * password and refreshing with a stored token both go through loginOrRefresh, which sends the
 * request built by LoginData and passes the reply to OnLoginResponse with the time it was sent.
 * checkAuthorized chooses a path: an access token in InkyPenAPI means fetch /account, else a
 * refresh token means refresh, else fail at once. Tokens, expiry and email are kept in one private
 * SharedPreferences file, while the parsed account is cached in acctInfo.
 */
package com.welvenor.readerapp.Utility

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.GsonBuilder
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.ReEnableOnFail
import com.welvenor.readerapp.Utility.OkHttpClientExtensions.enqueueNonUiResponse
import com.welvenor.readerapp.models.AccountInfo
import com.welvenor.readerapp.models.LoginData
import com.welvenor.readerapp.models.LoginResponse

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Callback types for the login paths; OnLoginStatusFail passes -1 to the refused callback when no
 * response code exists.
 */
typealias OnLogInAccepted = () -> Unit
typealias OnLogInRefused = (response_code : Int) -> Unit

object LoginManager{
    /**
     * Filled by fetchStatus from the /account reply and set to null by logout; a blank reply body
     * also leaves it null.
     */
    internal var acctInfo: AccountInfo? = null

    internal val client = OkHttpClient()

    val accountInfo : AccountInfo?
        get() = acctInfo

    /**
     * Holds a response code, an exception, or neither; checkAuthorized passes neither when there
     * is no refresh token or a refresh is refused.
     */
    class AuthFailReason(val responseCode : Int? = null, val ex : IOException? = null)

    fun login(context: Context, 
              username: String, 
              password: String, 
              loginAccepted: OnLogInAccepted,
              loginRefused: OnLogInRefused,
              onError: OnRequestException) {

        val data = LoginData(username, password=password)
        loginOrRefresh(context, data, loginAccepted, loginRefused, onError)
    }

    fun loginFromUi(activity: Activity, 
                    username: String, 
                    password: String, 
                    loginAccepted: OnLogInAccepted,
                    loginRefused: OnLogInRefused) {
        // Each callback is wrapped in runOnUiThread so the caller's handlers can touch views; on a
        // network error the caller's callbacks are not called, and the error is only logged, the
        // locker re-enabled and an alert shown.
        login(activity, username, password,
                { activity.runOnUiThread { loginAccepted() } },
                { response_code -> activity.runOnUiThread { loginRefused(response_code) } },
                { call, ex ->
                    activity.runOnUiThread {
                        Log.e("LoginManager", "Unknown exception.", ex)
                        if(activity is ReEnableOnFail){
                            activity.locker.reEnable()
                        }
                        AlertGen.unkownError(activity, ex)
                    }
                }
        )
    }

    fun checkPasswordIsCorrect(context: Context, password: String, isCorrect : () -> Unit, refused : (reason : String) -> Unit, onError: OnRequestException){
        // The empty default means a missing key and a blank email are both treated as not logged
        // in.
        val email : String? = getPrefs(context).getString("EMAIL", "")

        if(email == null || email.isEmpty()){
            Log.e("LoginManager", "Could not check password as there is no login.")
            refused("Must be logged in to change password.")
            return
        }

        // The stored email is logged in again with the given password to test it, so every refusal
        // code becomes the same "Incorrect password" reason.
        login(context, email, password, isCorrect, {refused("Incorrect password")}, onError)
    }

    fun setNewPassword(context: Context, password: String, isCorrect : () -> Unit, refused : (responseCode : Int, reason : String) -> Unit, onError: OnRequestException){
        // The new password is sent only once checkAuthorized has confirmed or restored a session.
        checkAuthorized(context,
                SendNewPassword(password, onError, isCorrect, refused),
                OnNewPasswordUnauthorized(refused))
    }

    fun setNewEmail(context: Context, email: String, isCorrect : () -> Unit, refused: (responseCode: Int, reason: String) -> Unit, onError: OnRequestException){
        checkAuthorized(context,
                SendNewEmail(email, onError, context, isCorrect, refused),
                OnNewEmailUnauthorized(refused))
    }

    fun refreshToken(context: Context, loginAccepted: () -> Unit, loginRefused: (response_code: Int) -> Unit, onError: OnRequestException) {
        val prefs = getPrefs(context)
        // The refresh token is null if none was ever saved.
        var data = LoginData(refresh_token = prefs.getString("REFRESH_TOKEN", null))
        loginOrRefresh(context, data, loginAccepted, loginRefused, onError)
    }

    fun logout(context: Context){
        // Clears every key in the preferences file, including EMAIL, and commit writes it before
        // returning.
        getPrefs(context).edit().clear().commit()
        acctInfo = null
    }

    fun checkAuthorized(context: Context, onSignedIn : () -> Unit, onCannotAuthorize : (reason : AuthFailReason) -> Unit){
        // The access token is checked first, so a refresh is tried only when no access token is
        // held; fetchStatus then tests the token by loading the account.
        if(isSignedIn()){
            Log.d("LoginManager", "checkAuthorized: Signed in.")
            fetchStatus(onSignedIn, onCannotAuthorize)
        } else if(hasRefreshToken()){
            Log.d("LoginManager", "checkAuthorized: Refresh token found.")
            refreshToken(context,
                    onSignedIn,
                    { onCannotAuthorize(AuthFailReason())},
                    { call, ex -> Log.d("LoginManager", "Exception occurred!\n" + ex); onCannotAuthorize(AuthFailReason(ex=ex)) }
                )
        } else {
            Log.d("LoginManager", "checkAuthorized: No refresh token")
            onCannotAuthorize(AuthFailReason())
        }
    }

    private fun isSignedIn() : Boolean{
        return InkyPenAPI.ACCESS_TOKEN.isNotEmpty()
    }

    fun getValidAccessToken(){

    }

    private fun hasRefreshToken() : Boolean{
        return InkyPenAPI.REFRESH_TOKEN.isNotEmpty()
    }

    private fun loginOrRefresh(context: Context, data: LoginData, loginAccepted: () -> Unit, loginRefused: (response_code: Int) -> Unit, onError: OnRequestException) {
        // Record request time
        val requestDate = Date()

        // The date is taken before the request is queued, so it comes no later than the moment the
        // server issues the token.
        client.enqueueNonUiResponse(data.createLoginRequest(),
                OnLoginResponse(context, data, requestDate, loginAccepted, loginRefused, onError),
                onError)
    }

    internal fun fetchStatus(onDone : () -> Unit, onFail : (fail : AuthFailReason) -> Unit){
        Log.d("LoginManager", "fetchStatus...")
        var request: Request = RequestGen.get("/account", true)
        client.enqueueNonUiResponse(request, { call, response ->
            if (response.isSuccessful) {
                Log.d("LoginManager", "Account returned")

                // The body can be read only once; if it is blank, acctInfo becomes null but onDone
                // is still called.
                acctInfo = getAccountInfo(response.body?.string())
                onDone()
            } else {
                Log.e("LoginManager", "Failed to get account info. Got response code ${response.code} instead")
                // On failure the response is closed before onFail is called, because the body is
                // not read.
                response.close()
                onFail(AuthFailReason(responseCode=response.code))
            }
        }, { call, ex ->
            Log.e("LoginManager", "Failed to get account info", ex)
            onFail(AuthFailReason(ex=ex))
        })
    }

    internal fun getAccountInfo(jsonText: String?): AccountInfo? {
        var accountInfo: AccountInfo? = null
        
        Log.d("LoginManager", "json: " + jsonText)
        
        // Null, empty and whitespace-only text return null before Gson is used.
        if(jsonText.isNullOrBlank()){
            return null
        }

        // Map JSON to model
        val gson = GsonBuilder().create()
        accountInfo = gson.fromJson(jsonText, AccountInfo::class.java)

        return accountInfo
    }

    internal fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("com.welvenor.androidApp.state", Context.MODE_PRIVATE)
    }

    internal fun setLoggedInState(context: Context, email: String?, loginResponse: LoginResponse? = null, requestDate: Date? = null) {
        // Persist user's state
        val prefs = getPrefs(context)
        // The pattern carries no time zone, so the stored issue date is in the device's default
        // zone.
        var df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        prefs.edit().apply() {
            // Modify the edit object
            putString("ACCESS_TOKEN", loginResponse?.access_token)
            // A reply without a refresh token keeps the refresh token already saved.
            if (loginResponse?.refresh_token != null) {
                putString("REFRESH_TOKEN", loginResponse?.refresh_token)
            }
            // With no response the duration is stored as 0; expires_in is cut down to an Int.
            putInt("TOKEN_DURATION", if (loginResponse != null) loginResponse!!.expires_in.toInt() else 0)
            if (requestDate != null) {
                putString("TOKEN_ISSUE_DATE", df.format(requestDate))
            } else {
                // Storing null removes the key, as putString with null does for ACCESS_TOKEN when
                // loginResponse is null.
                putString("TOKEN_ISSUE_DATE", null)
            }
            if(email != null)
                putString("EMAIL", email)
        }.commit()

        Log.i("LoginManager", "Saved state: \n * EMAIL: ${InkyPenAPI.EMAIL}\n * ACCES TOKEN: ${if (InkyPenAPI.ACCESS_TOKEN.isNotEmpty()) "<redacted>" else ""}")
    }
}
