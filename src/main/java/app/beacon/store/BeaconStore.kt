/*
 * Declares the storage contract for messages, beacons, geofences and one update timestamp. Callers
 * write rows through the insert methods and link a message to beacons or geofences by key. They
 * read rows back through SQLDelight Query objects, which run only when executed. The three clear
 * methods each wipe one kind of record.
 */
package app.beacon.store

import app.message.model.Message.MessageType
import app.message.model.Message.Trigger.TriggerType
import com.squareup.sqldelight.Query

interface BeaconStore {
    fun clearMessages()

    fun getUpdateTime(): Query<GetUpdateTime>

    fun getGeofencesByMessageId(id: String): Query<GeofenceTable>

    fun clearBeacons()

    fun clearGeofences()

    fun getAllMessages(): Query<MessageTable>

    /**
     * The key parameters match those of insertMessageBeacon, where the major and minor values are
     * also nullable. Each result row carries message, link and beacon columns together.
     */
    fun getMessagesByBeacon(
        uuid: String,
        majorIdentifier: Long?,
        minorIdentifier: Long?,
        timestampSeconds: Long?
    ): Query<GetMessagesByBeaconValues>

    fun insertMessageGeofence(messageId: String, geofenceId: String)

    /**
     * Only id, type and title are required. Every other column may be null, and the same set is
     * read back through both message query row types.
     */
    fun insertMessage(
        id: String,
        type: MessageType,
        startTimestampSeconds: Long?,
        endTimestampSeconds: Long?,
        foregroundOnly: Long?,
        triggerType: TriggerType?,
        triggerDistanceMeters: Double?,
        minimumRecurringSeconds: Long?,
        title: String,
        body: String?,
        link: String?,
        imageUrl: String?,
        imageDescription: String?
    )

    fun getMessagesByGeofenceId(geofenceId: String, timestampSeconds: Long?): Query<GetMessagesByGeofenceIdValues>

    fun insertMessageBeacon(
        messageId: String,
        beaconUuid: String,
        beaconMajorIdentifier: Long?,
        beaconMinorIdentifier: Long?
    )

    fun insertBeacon(
        uuid: String,
        majorIdentifier: Long?,
        minorIdentifier: Long?,
        latitude: Double,
        longitude: Double
    )

    fun insertGeofence(id: String, latitude: Double, longitude: Double, radius: Double)

    fun getBeaconsByMessageId(messageId: String): Query<BeaconTable>

    fun insertUpdateTime(timestampSeconds: Long?)
}
