package app.beacon.campaign

import app.beacon.isForegroundCompatible
import app.beacon.isWithinMinimumRecurringInterval
import app.beacon.isScopeActive
import app.beacon.logDebug
import app.campaign.repository.MessageRepository
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceEventPayload.GeofenceEventType
import app.message.model.Message
import app.message.model.Message.Trigger.TriggerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles geofence event triggering
 *
 * @param campaignDataRepository source of the geofence Messages
 * @param coroutineScope coroutine scope
 * @param getCurrentTimestampSeconds () -> Long gets the current timestamp in seconds
 * @param isAppRunningInForeground () -> Boolean that checks if the app is running in the foreground or background
 * @param getLastTriggerTimestampSeconds returns the timestamp for the last time a Message was triggered
 * @param handleTriggeredMessages handles the messages triggered by a geofence event
 */
internal class GeofenceEventHandler(
    private val campaignDataRepository: MessageRepository,
    private val coroutineScope: CoroutineScope,
    private val getCurrentTimestampSeconds: () -> Long,
    private val isAppRunningInForeground: () -> Boolean,
    private val getLastTriggerTimestampSeconds: (Message) -> Long?,
    private val handleTriggeredMessages: (Collection<Message>) -> Unit
) : (GeofenceEventPayload) -> Unit {

    // messages of the geofence whose trigger matches the event type
    private suspend fun getTriggeredMessages(
        timestamp: Long,
        geofenceId: String,
        eventType: GeofenceEventType
    ): Collection<Message> =
        campaignDataRepository.getGeofenceMessages(geofenceId, timestamp).filter { message ->
            message.isForegroundCompatible(
                isAppRunningInForeground
            ) && !message.isWithinMinimumRecurringInterval(
                timestamp,
                getLastTriggerTimestampSeconds
            ) && eventType == when (message.trigger.type) {
                // This when is used as a value, so it must cover every TriggerType; a new trigger
                // type will not compile until it is mapped here.
                TriggerType.ENTER -> GeofenceEventType.ENTER
                TriggerType.EXIT -> GeofenceEventType.EXIT
            }
        }

    /**
     * Returns at once. The lookup and handling run in coroutineScope.
     */
    override fun invoke(payload: GeofenceEventPayload) {
        logDebug(
            this,
            "Geofence event: id: ${payload.geofenceId}, type: ${payload.eventType}"
        )
        // No work is launched once the scope is inactive.
        if (isScopeActive(coroutineScope)) {
            coroutineScope.launch {
                // The timestamp is read once, so the repository query and the recently-triggered
                // check use the same time.
                val triggeredMessages =
                    getTriggeredMessages(
                        getCurrentTimestampSeconds(),
                        payload.geofenceId,
                        payload.eventType
                    )
                // The scope is checked again because it may have been cancelled during the
                // suspending query. An empty result never reaches the handler.
                if (isScopeActive(coroutineScope) && triggeredMessages.isNotEmpty()) {
                    handleTriggeredMessages(triggeredMessages)
                }
            }
        }
    }
}
