/*
 * Turns a five-column cursor row of id, start and end seconds, latitude and longitude into the
 * caller's object; a null id or coordinate throws.
 */
package app.campaign.db

import com.squareup.sqldelight.db.SqlCursor

class DwellRowMapper<out T : Any>(
    private val creator: (
        id: String,
        startTimestampSeconds: Long?,
        endTimestampSeconds: Long?,
        latitude: Double,
        longitude: Double,
    ) -> T
) : (SqlCursor) -> T {
    override fun invoke(cursor: SqlCursor): T = creator(
        cursor.getString(0)!!,
        cursor.getLong(1),
        cursor.getLong(2),
        cursor.getDouble(3)!!,
        cursor.getDouble(4)!!
    )
}
