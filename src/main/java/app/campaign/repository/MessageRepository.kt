/*
 * Reads campaign messages, either all of them or those tied to a beacon or geofence with an
 * optional timestamp.
 */
package app.campaign.repository

import app.beacon.common.Beacon
import app.message.model.Message

interface MessageRepository {
    suspend fun getMessages(): Collection<Message>
    suspend fun getBeaconMessages(beacon: Beacon, timestamp: Long?): Collection<Message>
    suspend fun getGeofenceMessages(geofenceId: String, timestamp: Long?): Collection<Message>
}
