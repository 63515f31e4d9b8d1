/*
 * Builds the caller's object from a fifteen-column event row, read by position 0 to 14. The type
 * column is decoded through the type adapter, and the trigger column through the trigger adapter,
 * of the messageTableAdapter reached via queries.database. Id, type, title, geofence id and
 * request id must be non-null, or the !! throws a NullPointerException. Every other column passes
 * on as null when empty.
 */
package app.campaign.db

import app.message.model.Message.MessageType
import app.message.model.Message.Trigger
import com.squareup.sqldelight.db.SqlCursor

class EventRowMapper<out T : Any>(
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
        requestId: String
    ) -> T
) : (SqlCursor) -> T {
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
        cursor.getString(14)!!
    )
}
