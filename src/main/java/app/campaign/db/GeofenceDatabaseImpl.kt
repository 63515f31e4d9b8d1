/*
 * Creates the SQLite tables for messages, beacons, geofences and the links between them, and gives
 * the driver to CampaignQueries. GeofenceDatabaseImpl holds the driver through TransacterImpl and
 * keeps the message adapters that row mappers read back through queries.database. Schema supplies
 * the version and the create step a driver runs on a new database.
 */
package app.campaign.db

import app.beacon.store.MessageTable
import app.geofence.db.GeofenceDatabase
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

class GeofenceDatabaseImpl(
    driver: SqlDriver,
    val messageTableAdapter: MessageTable.TypeAdapters
) : TransacterImpl(driver), GeofenceDatabase {
    /**
     * Passes this database in, so row mappers can read messageTableAdapter through
     * queries.database. Overrides the BeaconStore-typed property with the narrower CampaignQueries
     * type.
     */
    override val queries: CampaignQueries = CampaignQueries(this, driver)

    object Schema : SqlDriver.Schema {
        // Reads the constant from GeofenceDatabase, so the interface and the schema report one
        // number.
        override val version: Int
            get() = GeofenceDatabase.version

        /**
         * Columns follow the order the cursor indexes read. Deleting a message deletes its links,
         * so a new set of messages does not keep the places of the old one.
         */
        override fun create(driver: SqlDriver) {
            driver.execute(null, """
            |CREATE TABLE MessageTable (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    type TEXT NOT NULL,
            |    startTimestampSeconds INTEGER,
            |    endTimestampSeconds INTEGER,
            |    foregroundOnly INTEGER,
            |    triggerType TEXT,
            |    triggerDistanceMeters REAL,
            |    minimumRecurringSeconds INTEGER,
            |    title TEXT NOT NULL,
            |    body TEXT,
            |    link TEXT,
            |    imageUrl TEXT,
            |    imageDescription TEXT
            |)""".trimMargin(), 0)
            // The key spans all four columns, so a message may link to many beacons and a beacon
            // to many messages.
            driver.execute(null, """
            |CREATE TABLE MessageBeaconTable (
            |    messageId TEXT NOT NULL,
            |    beaconUuid TEXT NOT NULL,
            |    beaconMajorIdentifier INTEGER,
            |    beaconMinorIdentifier INTEGER,
            |    PRIMARY KEY (messageId, beaconUuid, beaconMajorIdentifier, beaconMinorIdentifier)
            |)""".trimMargin(), 0)
            // Keyed by the uuid, major and minor triple, with a required position for each beacon.
            driver.execute(null, """
            |CREATE TABLE BeaconTable (
            |    uuid TEXT NOT NULL,
            |    majorIdentifier INTEGER,
            |    minorIdentifier INTEGER,
            |    latitude REAL NOT NULL,
            |    longitude REAL NOT NULL,
            |    PRIMARY KEY (uuid, majorIdentifier, minorIdentifier)
            |)""".trimMargin(), 0)
            // Each geofence is a circle with a required centre and radius.
            driver.execute(null, """
            |CREATE TABLE GeofenceTable (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    latitude REAL NOT NULL,
            |    longitude REAL NOT NULL,
            |    radius REAL NOT NULL
            |)""".trimMargin(), 0)
            // Links messages to geofences many to many, keyed by the pair.
            driver.execute(null, """
            |CREATE TABLE MessageGeofenceTable (
            |    messageId TEXT NOT NULL,
            |    geofenceId TEXT NOT NULL,
            |    PRIMARY KEY (messageId, geofenceId)
            |)""".trimMargin(), 0)
            // Holds nullable timestamps under integer ids.
            driver.execute(null, """
            |CREATE TABLE UpdateTime (
            |    id INTEGER NOT NULL PRIMARY KEY,
            |    timestampSeconds INTEGER
            |)""".trimMargin(), 0)
            driver.execute(null, """
            |CREATE TRIGGER MessageLinks AFTER DELETE ON MessageTable BEGIN
            |    DELETE FROM MessageBeaconTable WHERE messageId = OLD.id;
            |    DELETE FROM MessageGeofenceTable WHERE messageId = OLD.id;
            |END""".trimMargin(), 0)
        }

        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}
