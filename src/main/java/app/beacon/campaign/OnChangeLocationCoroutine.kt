package app.beacon.campaign

internal suspend fun CampaignManager.onChangeLocation() {
    // Location changes rerun handleMessagesUpdate on messages from getMessages2.
    campaignDataRepository.getMessages2().handleMessagesUpdate()
}
