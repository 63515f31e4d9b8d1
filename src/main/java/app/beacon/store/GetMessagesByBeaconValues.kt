/*
 * Models one row of the getMessagesByBeacon query. The interface exposes only the message columns
 * that insertMessage writes. The data class also carries the message-beacon link columns and the
 * matched beacon's own columns, so one row joins three record shapes. Code that holds only the
 * interface type must cast to the data class to reach the beacon fields.
 */
package app.beacon.store

import app.message.model.Message.MessageType
import app.message.model.Message.Trigger.TriggerType

/**
 * Data class equality covers every constructor value, so two rows for the same message matched
 * through different beacons are not equal.
 */
interface GetMessagesByBeaconValues {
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

    data class GetMessagesByBeaconValuesImpl(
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
        val beaconUuid: String,
        val beaconMajorIdentifier: Long?,
        val beaconMinorIdentifier: Long?,

        val uuid: String,
        val majorIdentifier: Long?,
        val minorIdentifier: Long?,

        // These are not optional.
        val latitude: Double,
        val longitude: Double

    ): GetMessagesByBeaconValues {

        // Prints all 22 values, including the link and beacon columns that the interface hides,
        // under the header GetMessagesByBeaconValues.Impl.
        override fun toString(): String = """
    |GetMessagesByBeaconValues.Impl [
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
    |  beaconUuid: $beaconUuid
    |  beaconMajorIdentifier: $beaconMajorIdentifier
    |  beaconMinorIdentifier: $beaconMinorIdentifier
    |  uuid: $uuid
    |  majorIdentifier: $majorIdentifier
    |  minorIdentifier: $minorIdentifier
    |  latitude: $latitude
    |  longitude: $longitude
    |]
    """.trimMargin()
    }

}
