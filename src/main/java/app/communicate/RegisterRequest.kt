package app.communicate

import android.content.SharedPreferences
import app.beacon.log
import app.beacon.logError
import app.extensions.enqueueCall
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The register request: a POST to "/register" on the server whose base URL [sharedPreferences]
 * hold under "serverUrl". A 2xx answer is the session (app_id, target_type, messaging_url,
 * device_id, token, token_expires), stored as it is under "communicateSessionData", where
 * [CommunicateSessionRepository] reads it. [onEnd] runs once the request is over, with true only
 * when a session was stored. Without the setting this throws IllegalStateException.
 */
fun makeRegisterRequest(sharedPreferences: SharedPreferences, onEnd: (Boolean) -> Unit) {
    val serverUrl = checkNotNull(sharedPreferences.getString("serverUrl", null)) {
        "No \"serverUrl\" setting - unable to register."
    }
    Request.Builder()
        .url("$serverUrl/register")
        .post(RequestBody.create(null, ByteArray(0)))
        .build()
        .enqueueCall(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body!!.string()
                log("register response code: ${response.code}, body: $body")
                if (response.isSuccessful) {
                    sharedPreferences.edit().putString("communicateSessionData", body).apply()
                }
                onEnd(response.isSuccessful)
            }

            override fun onFailure(call: Call, e: IOException) {
                logError("Register request failure", e)
                onEnd(false)
            }
        })
}
