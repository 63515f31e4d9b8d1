/*
 * Reports to the Communicate API that a message was viewed, by posting to a views path filled in
 * with the message id and the current date string. The request is enqueued without waiting for it,
 * and LoggingResponseCallback only logs its outcome.
 */
package beacon.http

import app.communicate.CommunicateRequestFactory
import app.communicate.CommunicateSessionData
import app.extensions.enqueueCall
import app.message.model.Message
import app.messages.MessageHandler

class OkHttpMessageLogApi(
        private val requestCreator: CommunicateRequestFactory,
        private val getCurrentCommunicateSessionData: suspend () -> CommunicateSessionData?,
        private val getCurrentUtcDate: () -> String
) : MessageHandler {
    /**
     * After handle's replacements, :application_slug, :target_type and :device_id still remain in
     * the path.
     */
    private val messageShownPath =
            "/api/applications/:application_slug/:target_type/proximity/messages/:message_uuid/views?platform=android&device_id=:device_id&viewed_at=:viewed_at"

    override suspend fun handle(message: Message) {
        // A missing session throws straight out of handle, unlike the fetcher, which defers that
        // failure into its Deferred.
        val sessionData =
                getCurrentCommunicateSessionData()
                        ?: throw Exception("No Communicate session data - unable to make API request.")
        // For message id abc and date string D, :message_uuid becomes abc and :viewed_at becomes
        // D, with the date inserted as is, without URL encoding.
        val relativePath =
                messageShownPath
                        .replace(":message_uuid", message.id)
                        .replace(":viewed_at", getCurrentUtcDate())
        requestCreator.createRequest(sessionData, relativePath, "POST").build().enqueueCall(
                LoggingResponseCallback()
        )
    }
}
