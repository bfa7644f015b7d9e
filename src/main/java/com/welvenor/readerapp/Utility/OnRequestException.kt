/*
 * Callback type for a failed request, taking the call, which may be null, and the IOException.
 */
package com.welvenor.readerapp.Utility

import java.io.IOException
import okhttp3.Call

typealias OnRequestException = (call: Call?, ex: IOException) -> Unit
