/*
 * Logs the downstream and upstream bandwidth reported by the active network's capabilities, or a
 * warning when there are none.
 */
package com.welvenor.readerapp.Utility

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

object NetworkChecker {
    /**
     * Logs the bandwidth the active network reports.
     */
    fun checkSpeeds(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // With no active network there are no capabilities, so only the warning is logged.
        if (capabilities == null) {
            Log.w("NetworkChecker", "No active network.")
        } else {
            Log.i("NetworkChecker", "Down: ${capabilities.linkDownstreamBandwidthKbps} kbps, up: ${capabilities.linkUpstreamBandwidthKbps} kbps")
        }
    }
}
