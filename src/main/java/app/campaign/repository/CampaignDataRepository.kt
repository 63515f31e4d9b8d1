/*
 * Extends message lookup with a forced remote fetch and registries reporting fetched message sets
 * and request failures.
 */
package app.campaign.repository

import app.geofence.error.GeofenceException
import app.listener.ListenerRegistry
import app.message.model.Message

interface CampaignDataRepository: MessageRepository {

    val errorFlow: ListenerRegistry<GeofenceException>

    val messageFlow: ListenerRegistry<Collection<Message>>

    suspend fun forceRemoteGetMessages(): Collection<Message>
}
