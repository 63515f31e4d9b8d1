/*
 * Reads the messages that are present at the current time from the repository and pushes their
 * beacons and geofences into the matching proximity monitors. update fetches the present messages
 * once and feeds that same collection to both the beacon path and the geofence path, while the
 * single-service variants each fetch on their own. Each path flattens the items of all messages
 * and hands them to updateProximityService. That method stops the monitor when no items are left,
 * and otherwise awaits the monitor's update before replacing its items. A null monitor is skipped
 * entirely.
 */
package app.beacon.campaign

import app.beacon.common.Beacon
import app.beacon.common.EventPayload
import app.beacon.getMessagesByTime
import app.beacon.log
import app.campaign.repository.MessageRepository
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceWithConfig
import app.geofence.model.GeofenceWithConfig.GeofenceTransition
import app.message.model.Message

/**
 * Helper class to keep proximity service (e.g. beacon and geofence) state synchronized with that
 * supported by the present messages.
 */
class ProximityServiceStateUpdater(
    private val campaignDataRepository: MessageRepository,
    private val beaconService: ProximityMonitor<Beacon, EventPayload>?,
    private val geofenceService: ProximityMonitor<GeofenceWithConfig, GeofenceEventPayload>?,
    private val getCurrentTimestampSeconds: () -> Long,
) {
    private suspend fun <ProximityItemType> updateProximityService(
        updater: ProximityMonitor<ProximityItemType, *>,
        items: Collection<ProximityItemType>,
    ) {
        // An empty collection stops the monitor instead of setting zero items, for example when no
        // present message carries a geofence.
        if (items.isEmpty()) {
            updater.stop()
        } else {
            updater.awaitUpdate()
            updater.setItems(items)
        }
    }

    private suspend fun updateBeaconService(messages: Collection<Message>) {
        if (beaconService != null) {
            // Beacons of all present messages are concatenated in message order, and duplicates
            // across messages are kept.
            val items =
                messages
                    .filter { it.beacons.isNotEmpty() }
                    .flatMap { it.beacons }
                    .toList()
            updateProximityService(beaconService, items)
        }
    }

    private suspend fun getPresentMessages(): Collection<Message> {
        return getMessagesByTime(
            campaignDataRepository, getCurrentTimestampSeconds()
        ).present
    }

    private suspend fun updateGeofenceService(messages: Collection<Message>) {
        if (geofenceService != null) {
            // Every geofence of a message takes that message's trigger direction and end
            // timestamp, so a message with two geofences and an EXIT trigger yields two EXIT
            // entries.
            val items =
                messages
                    .filter { it.geofences.isNotEmpty() }
                    .flatMap { msg ->
                        msg.geofences.map { geofence ->
                            val geofenceTransition =
                                when (msg.trigger.type) {
                                    Message.Trigger.TriggerType.ENTER -> GeofenceTransition.ENTER
                                    Message.Trigger.TriggerType.EXIT -> GeofenceTransition.EXIT
                                }
                            GeofenceWithConfig(
                                geofence, geofenceTransition, msg.trigger.endTimestampSeconds
                            )
                        }
                    }
            updateProximityService(geofenceService, items)
        }
    }

    /**
     * Query the message database for present messages, and update the proximity services to use
     * these messages.
     */
    suspend fun update() {
        val presentMessages = getPresentMessages()
        // Logs the count before any monitor is touched, for example "Got 3 present message(s)".
        log(this, "Got ${presentMessages.size} present message(s)")
        updateBeaconService(presentMessages)
        updateGeofenceService(presentMessages)
    }

    /**
     * Update just the beacon service.
     */
    suspend fun updateBeaconService() {
        updateBeaconService(getPresentMessages())
    }

    /**
     * Update just the geofence service.
     */
    suspend fun updateGeofenceService() {
        updateGeofenceService(getPresentMessages())
    }
}
