package app.extensions

import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The one client that the app's requests share, so they share its connections and threads.
 */
private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

/**
 * Enqueues this request; [callback] hears the reply or the failure on one of OkHttp's threads.
 */
fun Request.enqueueCall(callback: Callback) = okHttpClient.newCall(this).enqueue(callback)
