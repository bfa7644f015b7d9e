// Stand-in for Firebase Performance Monitoring's OkHttp wrapper (not served by any registry):
// it measures nothing and hands the call straight to OkHttp.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun enqueue(call: Call, callback: Callback) = call.enqueue(callback)
}
