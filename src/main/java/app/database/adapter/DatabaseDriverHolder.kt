package app.database.adapter

import app.campaign.db.GeofenceDatabaseImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * Holds the campaign database's open driver and the database built on it, so that both can be
 * closed and forgotten together.
 */
class DatabaseDriverHolder(val driverFactory: () -> SqlDriver) {
    var driver: SqlDriver? = null

    var schema: GeofenceDatabaseImpl? = null
}
