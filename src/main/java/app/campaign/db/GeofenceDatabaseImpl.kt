package app.campaign.db

import app.beacon.store.MessageTable
import app.geofence.db.GeofenceDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

class GeofenceDatabaseImpl(
    driver: SqlDriver,
    val messageTableAdapter: MessageTable.Adapter
) : TransacterImpl(driver), GeofenceDatabase {
    /**
     * Built with this instance, because the row mappers decode message columns through
     * queries.database.messageTableAdapter.
     */
    override val queries: CampaignQueries = CampaignQueries(this, driver)

    object Schema : SqlDriver.Schema {
        // Kept tied to GeofenceDatabase.version so both report the same number.
        override val version: Int
            get() = GeofenceDatabase.version

        override fun create(driver: SqlDriver) {
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}
