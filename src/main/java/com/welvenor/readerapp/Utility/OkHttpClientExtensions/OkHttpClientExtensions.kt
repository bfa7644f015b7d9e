/*
 * Wraps OkHttp asynchronous calls, enqueued through Firebase Performance's instrumented enqueue so
 * request timing is recorded. The non-UI variant runs the callbacks on OkHttp's worker thread. The
 * UI variant posts both callbacks to the activity's main thread and prints failures. The shorter
 * UI overload supplies a default failure handler.
 */
package com.welvenor.readerapp.Utility.OkHttpClientExtensions

import android.app.Activity
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.welvenor.readerapp.Utility.AlertGen
import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

fun OkHttpClient.enqueueNonUiResponse(request: Request, onResp: (call: Call, response: Response) -> Unit, onFail: (call: Call, e: IOException) -> Unit)
{
    FirebasePerfOkHttpClient.enqueue(this.newCall(request), object : okhttp3.Callback {
        // OkHttp calls onResponse for any HTTP status, including error codes; only transport
        // failures reach onFailure.
        override fun onResponse(call: Call, response: Response) {
            onResp(call, response)
        }

        override fun onFailure(call: Call, e: IOException) {
            onFail(call, e)
        }
    })
}
fun OkHttpClient.enqueueUiResponse(activity: Activity, request: Request, onResp: (call: Call, response: Response) -> Unit, onFail: (call: Call, e: IOException) -> Unit)
{
    FirebasePerfOkHttpClient.enqueue(this.newCall(request), object : okhttp3.Callback {
        override fun onResponse(call: Call, response: Response) {
            activity.runOnUiThread {
                onResp(call, response)
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            println("Request failed: .\nCall: $call\nError: $e")
            activity.runOnUiThread {
                onFail(call, e)
            }
        }
    })
}
fun OkHttpClient.enqueueUiResponse(activity: Activity, request: Request, onResp: (call: Call, response: Response) -> Unit)
{
    // The default failure path re-enables a ReEnableOnFail activity's locked UI so the user can
    // retry, then shows a generic error alert.
    enqueueUiResponse(activity, request, onResp) { _, e ->
        if (activity is ReEnableOnFail) {
            activity.locker.reEnable()
        }
        AlertGen.unkownError(activity, e);
    }
}
