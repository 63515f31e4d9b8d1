package app.beacon.campaign

internal suspend fun CampaignManager.onUpdateMessages() {
    proximityServiceStateUpdater.update()
    // Runs after update, so this returns only once awaitStop returns.
    proximityServiceStateUpdateScheduler.awaitStop()
}
