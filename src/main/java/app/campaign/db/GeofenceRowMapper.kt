/*
 * Builds the caller's object from a 22-column geofence event row read by position. Columns 0 to 14
 * match the event row: type and trigger type are decoded through the database's
 * messageTableAdapter, and the trigger only when present. Columns 15 to 21 add dwell delay,
 * responsiveness, the transition as an undecoded string, last and interval seconds, and the
 * geofence latitude and longitude.
 */
package app.campaign.db

import app.message.model.Message.MessageType
import app.message.model.Message.Trigger
import com.squareup.sqldelight.db.SqlCursor

class GeofenceRowMapper<out T : Any>(
    private val queries: CampaignQueries,
    private val creator: (
        id: String,
        type: MessageType,
        startTimestampSeconds: Long?,
        endTimestampSeconds: Long?,
        minimumRecurringSeconds: Long?,
        triggerType: Trigger.TriggerType?,
        triggerDistanceMeters: Double?,
        triggerForegroundOnly: Long?,
        title: String,
        body: String?,
        imageUrl: String?,
        link: String?,
        imageDescription: String?,
        geofenceId: String,
        requestId: String,
        dwellDelaySeconds: Long?,
        responsivenessSeconds: Long?,
        geofenceTransition: String,
        geofenceLastSeconds: Long?,
        geofenceIntervalSeconds: Long?,
        geofenceLatitude: Double,
        geofenceLongitude: Double
    ) -> T
) : (SqlCursor) -> T {
    /**
     * A null in any column read with !! (0, 1, 8, 13, 14, 17, 20 or 21) throws instead of
     * producing an object.
     */
    override fun invoke(cursor: SqlCursor): T = creator(
        cursor.getString(0)!!,
        queries.database.messageTableAdapter.typeAdapter.decode(cursor.getString(1)!!),
        cursor.getLong(2),
        cursor.getLong(3),
        cursor.getLong(4),
        cursor.getString(5)?.let { queries.database.messageTableAdapter.triggerTypeAdapter.decode(it) },
        cursor.getDouble(6),
        cursor.getLong(7),
        cursor.getString(8)!!,
        cursor.getString(9),
        cursor.getString(10),
        cursor.getString(11),
        cursor.getString(12),
        cursor.getString(13)!!,
        cursor.getString(14)!!,
        cursor.getLong(15),
        cursor.getLong(16),
        cursor.getString(17)!!,
        cursor.getLong(18),
        cursor.getLong(19),
        cursor.getDouble(20)!!,
        cursor.getDouble(21)!!
    )
}
