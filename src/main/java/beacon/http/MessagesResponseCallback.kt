/*
 * Delivers the outcome of one OkHttp call to a suspended caller by resuming its continuation.
 * Successful replies are parsed from the JSON "data" array into a MessagesResponse, and parse
 * failures are folded into that response as its error. Non-2xx replies and transport failures
 * resume with an ErrorResult instead.
 */
package beacon.http

import app.messages.ErrorResult
import app.messages.MessageResponseDataItem
import app.messages.MessagesResponse
import app.messages.Value
import app.messages.ValueBase
import app.beacon.log
import app.beacon.logError
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Turns an OkHttp reply into a ValueBase for the suspended caller.
 */
class MessagesResponseCallback(
        private val continuation: Continuation<ValueBase<MessagesResponse>>
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // Reads the whole body once; a null body throws.
        val body = response.body!!.string()

        log("response code: ${response.code}, body: $body")

        if (response.isSuccessful) {
            val parsedResponse =
                    runCatching {
                                val rootNode = ObjectMapper().readTree(body)
                                // A missing "data" field yields null here and the cast throws, so
                                // runCatching turns it into an empty MessagesResponse carrying
                                // that error.
                                val messageCollection = rootNode.get("data") as ArrayNode

                                // Each array element is turned back into JSON text and parsed on
                                // its own.
                                MessagesResponse(
                                        messageCollection.map { MessageResponseDataItem.parse(it.toString()) }
                                )
                            }
                            .getOrElse { MessagesResponse(emptyList(), it) }

            // A response holding a parse error reaches the caller as ErrorResult with code 0, not
            // as a Value.
            continuation.resume(parsedResponse.error?.let { ErrorResult(code = 0, message = it.message) }
                        ?: Value(parsedResponse))
        } else {
            // Non-2xx responses report the HTTP status, unlike transport and parse failures, which
            // use 0.
            continuation.resume(ErrorResult(message = response.message, code = response.code))
        }
    }

    override fun onFailure(call: Call, error: IOException) {
        logError("Request failure", error)

        continuation.resume(ErrorResult(code = 0, message = error.message))
    }
}
