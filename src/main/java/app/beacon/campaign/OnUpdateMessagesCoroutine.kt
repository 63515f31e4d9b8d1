package app.beacon.campaign

internal suspend fun MessageTriggerController.onUpdateMessages() {
    proximityServiceStateUpdater.update()
    // Runs after update, so this returns only once schedule returns.
    proximityServiceStateUpdateScheduler.schedule()
}
