/*
 * Builds the caller's object from a thirteen-column message row, read by position 0 to 12. These
 * are the event row's columns without the geofence and request ids. Type is decoded through the
 * database's messageTableAdapter, and trigger type through the same adapters only when it is
 * non-null. Id, type and title must be non-null, or the !! throws; the rest may pass on as null.
 */
package app.campaign.db

import app.message.model.Message.MessageType
import app.message.model.Message.Trigger
import com.squareup.sqldelight.db.SqlCursor

class TransitionRowMapper<out T : Any>(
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
        cursor.getString(12)
    )
}
