/*
 * Serves campaign messages from local storage while the last stored update time is younger than
 * cacheTtlSeconds. Once that age is reached, it fetches the messages remotely, stores them with a
 * new update time and emits them to listeners. The three read methods check freshness first. When
 * the remote fetch throws, they fall back to local data. forceRemoteGetMessages shares one
 * in-flight request through two deferred fields guarded by the instance lock, and onRemoteResponse
 * clears those fields before handling the result.
 */
package app.campaign.repository

import app.beacon.common.Beacon
import app.beacon.log
import app.beacon.logError
import app.geofence.error.GeofenceException
import app.listener.CallbackList
import app.listener.ListenerRegistry
import app.message.model.Message
import app.messages.ErrorResult
import app.messages.MessageFetcher
import app.messages.MessagesResponse
import app.messages.Value
import app.messages.ValueBase
import app.place.converter.convert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class CachingCampaignDataRepositoryImpl(
        private val coroutineScope: CoroutineScope,
        private val getCurrentTimestampSeconds: () -> Long,
        private val localRepository: MessageRepository,
        private val messageApi: MessageFetcher,
        private val cacheTtlSeconds: Long
) : CampaignDataRepository {

    /**
     * Both fields stay set while a fetch is pending, so overlapping callers await the same
     * request; onRemoteResponse resets them to null.
     */
    private var remoteResponseDeferred: Deferred<ValueBase<MessagesResponse>>? = null
    private var messagesDeferred: Deferred<Collection<Message>>? = null

    internal val mutableMessages = CallbackList<Collection<Message>>()
    override val messageFlow: ListenerRegistry<Collection<Message>> = mutableMessages

    internal val mutableErrors = CallbackList<GeofenceException>()
    override val errorFlow: ListenerRegistry<GeofenceException> = mutableErrors

    override suspend fun getMessages(): Collection<Message> {
        log("getMessages()")
        // While the cache is still fresh, return the stored messages. Otherwise, make a web request.
        return if (shouldMakeLocalRequest()) {
            localRepository.getMessages()
        } else {
            // Any failure of the remote fetch falls back to stored messages, including the
            // GeofenceException thrown for an error response.
            try {
                forceRemoteGetMessages()
            } catch (t: Throwable) {
                logError("Error getting remote messages", t)
                localRepository.getMessages()
            }
        }
    }

    override suspend fun getBeaconMessages(beacon: Beacon, timestamp: Long?): Collection<Message> {
        // The refresh here only updates the store and its result is discarded; the lookup always
        // reads locally, so a failed fetch is just logged.
        if (!shouldMakeLocalRequest()) {
            try {
                forceRemoteGetMessages()
            } catch (t: Throwable) {
                logError("Error getting remote messages", t)
            }
        }
        return localRepository.getBeaconMessages(beacon, timestamp)
    }

    override suspend fun getGeofenceMessages(geofenceId: String, timestamp: Long?): Collection<Message> {
        if (!shouldMakeLocalRequest()) {
            try {
                forceRemoteGetMessages()
            } catch (t: Throwable) {
                logError("Error getting remote messages", t)
            }
        }
        return localRepository.getGeofenceMessages(geofenceId, timestamp)
    }

    override suspend fun forceRemoteGetMessages(): Collection<Message> {
        // Checking and assigning messagesDeferred under the instance lock gives overlapping calls
        // one shared async job; the await runs outside the lock so waiters don't block each other.
        return synchronized(this) {
            messagesDeferred
                    ?: coroutineScope.async {
                        // Reuse an existing remote request, if it exists.
                        val remoteResponse = remoteResponseDeferred
                                ?: messageApi.fetchMessages()
                                        .also {
                                            remoteResponseDeferred = it
                                        }
                        onRemoteResponse(remoteResponse.await())
                    }
                            .also { messagesDeferred = it }
        }.await()
    }

    @Synchronized
    private fun onRemoteResponse(response: ValueBase<MessagesResponse>): Collection<Message> {
        // Cleared first, so the call after this response, whether it succeeded or failed, starts a
        // new request instead of reusing a finished one.
        remoteResponseDeferred = null
        messagesDeferred = null
        val messages = when (response) {
            is Value<MessagesResponse> -> convert(response.value)
            is ErrorResult -> {
                val exception = GeofenceException(response.code,
                        "Request failed: ${response.code} / ${response.message}")
                // Listeners on errorFlow are told of the failure before the exception reaches the
                // callers awaiting the job.
                mutableErrors.emit(exception)
                throw exception
            }
        }

        log("CachingCampaignDataRepositoryImpl got messages: ${messages.size}")
        messages.forEach {
            log("   $it")
        }

        // Store the messages together with the time of this update
        with(localRepository as SqlDelightCampaignDataRepository) {
            // Locking campaignQueries keeps the message insert and its update time together
            // relative to other code locking that same object.
            synchronized(campaignQueries) {
                campaignQueries.insertMessages(messages)
                campaignQueries.insertUpdateTime(getCurrentTimestampSeconds())
            }
        }

        // Notify listeners
        mutableMessages.emit(messages)
        return messages
    }

    @Synchronized
    private fun shouldMakeLocalRequest(): Boolean {
        val startTimestamp = getCurrentTimestampSeconds()
        // A missing row or a failed query yields null, which the next step treats as timestamp 0,
        // so the cache counts as stale.
        val lastUpdate: Long? = try {
            (localRepository as SqlDelightCampaignDataRepository)
                    .campaignQueries
                    .getUpdateTime()
                    .executeAsOneOrNull()
                    ?.timestampSeconds
        } catch (t: Throwable) {
            null
        }
        // Example: last update 1000, now 1500, TTL 600 gives diff 500, so a local read; at 1700
        // the diff is 700, so a remote fetch.
        val diff = startTimestamp - (lastUpdate ?: 0L)
        return diff < cacheTtlSeconds
    }
}
