/*
 * Picks the campaign messages that a beacon event should trigger, then passes them on to
 * handleTriggeredMessages. Each payload is handled in a new coroutine on the given scope. A ranged
 * beacon yields its ENTER messages that pass the distance check. A region exit builds a beacon
 * from the region's identifiers and yields its EXIT messages. Both paths also apply the foreground
 * and recurrence checks in shouldTriggerMessage, and any other event yields nothing.
 */
package app.beacon.campaign

import app.beacon.common.Beacon
import app.beacon.common.EventPayload
import app.beacon.common.MonitorEventPayload
import app.beacon.common.RangeEventPayload
import app.beacon.common.Region
import app.beacon.isForegroundCompatible
import app.beacon.isWithinMinimumRecurringInterval
import app.beacon.logDebug
import app.campaign.repository.MessageRepository
import app.message.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Implements (EventPayload) -> Unit, so an instance is invoked like a function with each payload,
 * and the clock, foreground state and last-trigger lookup are injected as lambdas.
 */
class BeaconMessageEventCallback(
    private val campaignDataRepository: MessageRepository,
    private val coroutineScope: CoroutineScope,
    private val getCurrentTimestampSeconds: () -> Long,
    private val isAppRunningInForeground: () -> Boolean,
    private val getLastTriggerTimestampSeconds: (Message) -> Long?,
    private val handleTriggeredMessages: (Collection<Message>) -> Unit
) : (EventPayload) -> Unit {

    override fun invoke(payload: EventPayload) {
        // Scope activity is checked again before handling, because the repository query suspends
        // and the scope may be cancelled in between.
        if (coroutineScope.isActive) {
            coroutineScope.launch {
                val triggeredMessages = when (payload) {
                    is RangeEventPayload -> {
                        logDebug(this, "Ranging event: region ${payload.region.id} - beacon: ${payload.beacon}")
                        getMessagesForRangedBeacon(payload.beacon, getCurrentTimestampSeconds())
                    }
                    is MonitorEventPayload -> {
                        // Only OUTSIDE monitor events produce messages; any other event type gives
                        // null and the coroutine returns without calling the handler.
                        if (payload.eventType == MonitorEventPayload.EventType.OUTSIDE) {
                            getMessagesForExitedRegion(payload.region, getCurrentTimestampSeconds())
                        } else {
                            null
                        }
                    }
                    else -> null
                } ?: return@launch

                if (coroutineScope.isActive && triggeredMessages.isNotEmpty()) {
                    handleTriggeredMessages(triggeredMessages)
                }
            }
        }
    }

    private suspend fun getMessagesForRangedBeacon(beacon: Beacon, timestamp: Long) =
        campaignDataRepository.getBeaconMessages(beacon, timestamp).filter { message ->
            val trigger = message.trigger
            // Ranged beacons only ever trigger ENTER messages; every other trigger type is
            // filtered out.
            when (trigger.type) {
                Message.Trigger.TriggerType.ENTER -> {
                    // A beacon without a known distance never triggers an enter message
                    val distance = beacon.accuracy
                    // A null or 0.0 trigger distance accepts any known distance; with 5.0, an
                    // accuracy of 3.2 passes and 7.0 fails.
                    distance != null && when (trigger.triggerDistanceMeters) {
                        null, 0.0f -> true
                        else -> distance <= trigger.triggerDistanceMeters
                    } && shouldTriggerMessage(message, timestamp)
                }
                else -> false
            }
        }

    private suspend fun getMessagesForExitedRegion(region: Region, timestamp: Long) =
        campaignDataRepository.getBeaconMessages(
            Beacon.create(region.beaconUuid, region.beaconMajorId, region.beaconMinorId),
            timestamp
        )
            .filter { message ->
                message.trigger.type == Message.Trigger.TriggerType.EXIT
                    && shouldTriggerMessage(message, timestamp)
            }

    /**
     * True only when the message suits the current foreground state and its last trigger time is
     * not within its minimum recurring interval of timestamp.
     */
    private fun shouldTriggerMessage(message: Message, timestamp: Long) =
        message.isForegroundCompatible(isAppRunningInForeground)
            && !message.isWithinMinimumRecurringInterval(
            timestamp,
            getLastTriggerTimestampSeconds
        )
}
