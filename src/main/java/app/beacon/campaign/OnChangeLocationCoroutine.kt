package app.beacon.campaign

internal suspend fun MessageTriggerController.onChangeLocation() {
    // Location changes rerun handleMessagesUpdate on messages from getMessages.
    campaignDataRepository.getMessages().handleMessagesUpdate()
}
