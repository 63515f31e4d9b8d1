package app.beacon.campaign

import app.geofence.error.GeofenceException

internal suspend fun CampaignManager.onMessageDataInvalid() {
    // A GeofenceException from any step is swallowed, skipping the later steps.
    try {
        campaignDataRepository.forceRemoteGetMessages()
        proximityServiceStateUpdater.update()
        proximityServiceStateUpdateScheduler.awaitStop()
    } catch (ignored: GeofenceException) {}
}
