/*
 * Turns a four-column row of id, latitude, longitude and accuracy into the caller's object; a null
 * in any column throws.
 */
package app.campaign.db

import com.squareup.sqldelight.db.SqlCursor

class LocationRowMapper<out T : Any>(
    private val creator: (
        id: String,
        latitude: Double,
        longitude: Double,
        accuracy: Double,
    ) -> T
) : (SqlCursor) -> T {
    override fun invoke(cursor: SqlCursor): T = creator(
        cursor.getString(0)!!,
        cursor.getDouble(1)!!,
        cursor.getDouble(2)!!,
        cursor.getDouble(3)!!
    )
}
