/*
 * Hands the first column, read as a nullable Long, to mapper.
 */
package app.campaign.db

import com.squareup.sqldelight.db.SqlCursor

class SingleColumnMapper<out T : Any>(private val mapper: (Long?) -> T) : (SqlCursor) -> T {
    override fun invoke(cursor: SqlCursor): T = mapper(
        cursor.getLong(0)
    )
}
