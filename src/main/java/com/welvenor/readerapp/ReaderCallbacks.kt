package com.welvenor.readerapp

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Logs the outcome of sending the reading progress. */
class ProgressCallback : Callback {
    /**
     * A failure is only logged; nothing retries.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("READER", "Could not send the reading progress.", e)
    }

    override fun onResponse(call: Call, response: Response) {
        Log.i("READER", "Reading progress sent: ${response.code}")
        // Closing releases the connection; the body is never read.
        response.close()
    }
}

/** Closes the reader once the failure alert is dismissed. */
fun getComicFailureCallback(activity: ReaderActivity): () -> Unit = { activity.finish() }

/**
 * Ends the reader when book mode fails.
 */
fun bookModeExceptionCallback(activity: ReaderActivity): () -> Unit = { activity.finish() }
