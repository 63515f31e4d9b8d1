/*
 * Refetches messages from the remote source, then updates and reschedules proximity service state,
 * stopping silently at the first GeofenceException.
 */
package app.beacon.campaign

import app.geofence.error.GeofenceException

internal suspend fun MessageTriggerController.onMessageDataInvalid() {
    try {
        campaignDataRepository.forceRemoteGetMessages()
        proximityServiceStateUpdater.update()
        proximityServiceStateUpdateScheduler.schedule()
    } catch (ignored: GeofenceException) {}
}
