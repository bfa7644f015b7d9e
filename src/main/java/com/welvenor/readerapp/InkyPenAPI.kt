package com.welvenor.readerapp

import android.content.Context
import android.content.SharedPreferences
import com.welvenor.readerapp.Utility.LoginManager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * All getters return "" until loadState has supplied the preferences.
 */
object InkyPenAPI {
    // Property-getters/setters
    private var isDeveloperMode: Boolean = false

    private var sharedPrefs: SharedPreferences? = null
    private var accessToken = ""
    private var email = ""

    fun isDeveloperMode() = isDeveloperMode

    /**
     * This only sets the flag; BASE_URL and the logout change only through toggleDeveloperMode.
     */
    fun setDeveloperMode(isDeveloperMode: Boolean) {
        InkyPenAPI.isDeveloperMode = isDeveloperMode
    }

    // Getters
    val ACCESS_TOKEN: String get() {
        // An expired or missing token reads as "", the same as never logged in.
        return if (sharedPrefs == null || !tokenStillValid()) "" else sharedPrefs!!.getString("ACCESS_TOKEN", "")!!
    }

    val REFRESH_TOKEN: String get() {
        return if (sharedPrefs == null) "" else sharedPrefs!!.getString("REFRESH_TOKEN", "")!!
    }

    val EMAIL: String get() {
        return if (sharedPrefs == null) "" else sharedPrefs!!.getString("EMAIL", "")!!
    }

    /**
     * Loads user data from file in app prefs.
     */
    fun loadState(context: Context) {
        sharedPrefs = context.getSharedPreferences("com.welvenor.androidApp.state", Context.MODE_PRIVATE)
        // Only whether a token exists is printed, never its value.
        println("Loaded state: \n * EMAIL: ${EMAIL}\n * ACCES TOKEN: ${if (ACCESS_TOKEN.isEmpty()) "<none>" else "<hidden>"}")
    }

    /**
     * Reads the sharedPrefs token-data and checks,
     * if a token should still be valid, according
     * to the set expiry duration.
     *
     * @return <code>true</code> if token should still be
     *          valid, <code>false</code> otherwise or if
     *          token data was corrupted.
     */
    fun tokenStillValid(): Boolean {
        if (sharedPrefs == null) return false
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val curDate = Date()
            // Missing data counts as expired, because the old default date and a duration of 0
            // make the check fail. The date is parsed in the device's time zone. For example, a
            // token issued 1800 s ago with a duration of 3600 is still valid.
            val tokenDate = sdf.parse(sharedPrefs!!.getString("TOKEN_ISSUE_DATE", "2001-01-01 00:00:00"))
            val tokenDuration = sharedPrefs!!.getInt("TOKEN_DURATION", 0)
            val elapsed = (curDate.time - tokenDate.time) / 1000//in seconds
            println("is Still Valid? Elapsed: $elapsed, max: $tokenDuration, tokenDate:${sdf.format(tokenDate)}, curDate:${sdf.format(curDate)}\n curdate-tokenDate = ${curDate.time} - ${tokenDate.time}")
            return (elapsed < tokenDuration)
        } catch (e: ClassCastException) {
            println("Data was corrupted.")
        }
        return false
    }

    /** URLs to the different stages of the server backend API */
    const val PRODUCTION_API = "https://api.production.example"
    const val DEV_API = "https://api.staging.example"

    var BASE_URL: String = PRODUCTION_API


    fun toggleDeveloperMode(context: Context) {
        isDeveloperMode = !isDeveloperMode

        if (isDeveloperMode) {
            BASE_URL = DEV_API
        } else if (!isDeveloperMode) {
            BASE_URL = PRODUCTION_API
        }

        // Every switch, in either direction, ends with a logout.
        LoginManager.logout(context)
    }
}
