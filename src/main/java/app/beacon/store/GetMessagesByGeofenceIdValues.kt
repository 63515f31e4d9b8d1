/*
 * Models one row of the getMessagesByGeofenceId query. The interface exposes the same message
 * columns as GetMessagesByBeaconValues, and the data class adds the link row's messageId and
 * geofenceId. Unlike the beacon variant, it carries no geofence position or radius; those come
 * from getGeofencesByMessageId.
 */
package app.beacon.store

import app.message.model.Message.MessageType
import app.message.model.Message.Trigger.TriggerType

/**
 * Data class equality includes geofenceId, so rows for one message under different geofenceId
 * values are not equal.
 */
interface GetMessagesByGeofenceIdValues {
    val id: String
    val type: MessageType
    val startTimestampSeconds: Long?
    val endTimestampSeconds: Long?
    val foregroundOnly: Long?
    val triggerType: TriggerType?
    val triggerDistanceMeters: Double?
    val minimumRecurringSeconds: Long?
    val title: String
    val body: String?
    val link: String?
    val imageUrl: String?
    val imageDescription: String?

    data class GetMessagesByGeofenceIdValuesImpl(
        override val id: String,
        override val type: MessageType,
        override val startTimestampSeconds: Long?,
        override val endTimestampSeconds: Long?,
        override val foregroundOnly: Long?,
        override val triggerType: TriggerType?,
        override val triggerDistanceMeters: Double?,
        override val minimumRecurringSeconds: Long?,
        override val title: String,
        override val body: String?,
        override val link: String?,
        override val imageUrl: String?,
        override val imageDescription: String?,

        val messageId: String,
        val geofenceId: String

    ): GetMessagesByGeofenceIdValues {

    // Prints all 15 values under the header GetMessagesByGeofenceId.Impl, which leaves out the
    // Values suffix.
    override fun toString(): String = """
    |GetMessagesByGeofenceId.Impl [
    |  id: $id
    |  type: $type
    |  startTimestampSeconds: $startTimestampSeconds
    |  endTimestampSeconds: $endTimestampSeconds
    |  foregroundOnly: $foregroundOnly
    |  triggerType: $triggerType
    |  triggerDistanceMeters: $triggerDistanceMeters
    |  minimumRecurringSeconds: $minimumRecurringSeconds
    |  title: $title
    |  body: $body
    |  link: $link
    |  imageUrl: $imageUrl
    |  imageDescription: $imageDescription
    |  messageId: $messageId
    |  geofenceId: $geofenceId
    |]
    """.trimMargin()
    }

}
