/*
 * Fetches proximity messages from the Communicate API as a Deferred started in the supplied
 * coroutine scope. Each call reads the current session data, builds a GET request for the messages
 * path through the request factory, and suspends until MessagesResponseCallback resumes the
 * continuation with a result.
 */
package beacon.http

import app.communicate.CommunicateRequestFactory
import app.communicate.CommunicateSessionData
import app.extensions.enqueueCall
import app.messages.MessageFetcher
import app.messages.MessagesResponse
import app.messages.ValueBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.suspendCoroutine

class OkHttpMessageApi(
        private val coroutineScope: CoroutineScope,
        private val requestCreator: CommunicateRequestFactory,
        private val getCurrentCommunicateSessionData: suspend () -> CommunicateSessionData?
) : MessageFetcher {
    /**
     * None of the colon-prefixed segments are replaced in this class.
     */
    private val messagesPath =
            "/api/applications/:application_slug/:target_type/proximity/messages"

    override suspend fun fetchMessages(): Deferred<ValueBase<MessagesResponse>> =
            coroutineScope.async {
                // Missing session data throws inside async, so the failure surfaces when the
                // returned Deferred is awaited, not when fetchMessages is called.
                val sessionData =
                        getCurrentCommunicateSessionData()
                                ?: throw Exception(
                                        "No Communicate session data - unable to make API request."
                                )
                val request =
                        requestCreator
                                .createRequest(sessionData, messagesPath, "GET")
                                .build()

                // suspendCoroutine bridges the callback-based enqueue, and the coroutine resumes
                // only when the callback resumes the continuation.
                suspendCoroutine<ValueBase<MessagesResponse>> { continuation ->
                    request.enqueueCall(MessagesResponseCallback(continuation))
                }
            }
}
