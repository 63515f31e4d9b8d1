/*
 * Builds an OkHttp request builder for the messaging API from session data. Path placeholders are
 * filled from the session, the host is prefixed, and JSON, versioned Accept and bearer-token
 * headers are set. The builder is returned unbuilt, so callers can still change it.
 */
package app.communicate

import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.RequestBody

class CommunicateRequestFactory {
    fun createRequest(
        communicateSessionData: CommunicateSessionData,
        path: String,
        method: String,
        body: RequestBody? = null
    ): Request.Builder {
        val requestBuilder = Request.Builder()
        requestBuilder.method(
            method,
            if (method == "POST") {
                // OkHttp rejects a POST with no body, so an empty one is supplied.
                RequestBody.create(null, ByteArray(0))
            } else {
                null
            }
        )
        // Only the path is searched for placeholders; the host is prepended unchanged.
        requestBuilder.url(communicateSessionData.host + path
            .replace(":application_slug", communicateSessionData.appId)
            .replace(":target_type", communicateSessionData.target)
            .replace(":device_id", communicateSessionData.deviceId))
        val headerPairs = arrayOf(
            Pair("Content-Type", "application/json"),
            Pair("Accept", "application/vnd.modo.communicate.v3"),
            Pair("Authorization", "Bearer ${communicateSessionData.token}")
        )
        val headerMap = LinkedHashMap<String, String>()
        for ((name, value) in headerPairs) {
            headerMap[name] = value
        }

        requestBuilder.headers(headerMap.toHeaders())
        return requestBuilder
    }
}
