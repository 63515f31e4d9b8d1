package beacon.http

import app.beacon.log
import app.beacon.logError
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Fire-and-forget: outcomes are only logged, never reported to the caller.
 */
class LoggingResponseCallback : Callback {
    override fun onResponse(call: Call, response: Response) {
        // Reading the body closes it, which hands the connection back for the next request.
        log("response code: ${response.code}, body: ${response.body?.string()}")
    }

    override fun onFailure(call: Call, error: IOException) {
        logError("Request failure", error)
    }
}
