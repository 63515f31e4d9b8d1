/*
 * Keeps campaign messages, beacons, geofences, the links between them and one update time in SQL
 * tables behind an SqlDriver, and reads them back as observable queries. Each read builds a Query
 * whose mapper turns a cursor row into a typed value by column position, decoding the message type
 * and trigger type through the database's adapters. Each write runs one bound statement, then
 * calls notifyQueries on the listener lists of every query that reads the tables it touched, so
 * observers of those queries re-run. The beacon and geofence reads join through the link tables
 * and can keep only messages whose time window holds a given timestamp.
 */
package app.campaign.db

import app.beacon.store.BeaconStore
import app.beacon.store.BeaconTable
import app.beacon.store.GeofenceTable
import app.beacon.store.GetMessagesByBeaconValues
import app.beacon.store.GetMessagesByGeofenceIdValues
import app.beacon.store.GetUpdateTime
import app.beacon.store.MessageTable
import app.message.model.Message.MessageType
import app.message.model.Message.Trigger.TriggerType
import app.db.query.DriverQuery
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Extends TransacterImpl, so writes made inside its transaction block share one transaction, and
 * the notifyQueries calls below are held until that transaction ends.
 */
public class CampaignQueries(
    val database: GeofenceDatabaseImpl,
    private val driver: SqlDriver,
) : TransacterImpl(driver), BeaconStore {
    /**
     * Each list holds the queries to notify when a write changes their tables, and a write
     * notifies only the lists it names. Copy-on-write lists let one thread iterate a list for
     * notification while another adds or removes a query, without a
     * ConcurrentModificationException.
     */
    private val messageQueries: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val beaconQueries: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val geofenceQueries: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val getAllMessages: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val getGeofencesByMessageId: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val getMessagesByBeacon: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val getMessagesByGeofenceId: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val getBeaconsByMessageId: MutableList<Query<*>> = CopyOnWriteArrayList()

    private val getUpdateTime: MutableList<Query<*>> = CopyOnWriteArrayList()

    /**
     * The SQL is fixed, so a constant identifier lets the driver reuse one prepared statement.
     * Columns are read by position 0 to 12, so they follow the table's column order. The !! on id,
     * type and title makes a NULL in those columns throw. triggerType at 5 is nullable, so it is
     * decoded only when present.
     */
    public override fun getAllMessages(): Query<MessageTable> = DriverQuery(-3_859_393, getAllMessages,
            driver, "Campaign.sq", "getAllMessages", "SELECT * FROM MessageTable") { cursor ->
        MessageTable.Impl(
            cursor.getString(0)!!,
            database.messageTableAdapter.typeAdapter.decode(cursor.getString(1)!!),
            cursor.getLong(2),
            cursor.getLong(3),
            cursor.getLong(4),
            cursor.getString(5)?.let { database.messageTableAdapter.triggerTypeAdapter.decode(it) },
            cursor.getDouble(6),
            cursor.getLong(7),
            cursor.getString(8)!!,
            cursor.getString(9),
            cursor.getString(10),
            cursor.getString(11),
            cursor.getString(12)
        )
    }

    /**
     * Positions 0 to 12 mirror getAllMessages. Positions 13 to 21 are the link and beacon columns
     * that SELECT * appends after the message columns, in join order. The !! on the strings at 13,
     * 14 and 17 and on the doubles at 20 and 21 make a NULL there throw.
     */
    public override fun getMessagesByBeacon(
        uuid: String,
        majorIdentifier: Long?,
        minorIdentifier: Long?,
        timestampSeconds: Long?,
    ): Query<GetMessagesByBeaconValues> = GetMessagesByBeaconQuery(uuid, majorIdentifier,
            minorIdentifier, timestampSeconds) { cursor ->
        GetMessagesByBeaconValues.GetMessagesByBeaconValuesImpl(
            cursor.getString(0)!!,
            database.messageTableAdapter.typeAdapter.decode(cursor.getString(1)!!),
            cursor.getLong(2),
            cursor.getLong(3),
            cursor.getLong(4),
            cursor.getString(5)?.let { database.messageTableAdapter.triggerTypeAdapter.decode(it) },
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

    /**
     * The message mapping is the same as in getAllMessages. Positions 13 and 14 are the two
     * MessageGeofenceTable columns appended by SELECT *, and both must be non-null or !! throws.
     */
    public override fun getMessagesByGeofenceId(geofenceId: String, timestampSeconds: Long?):
            Query<GetMessagesByGeofenceIdValues> =
            GetMessagesByGeofenceIdQuery(geofenceId, timestampSeconds) { cursor ->
        GetMessagesByGeofenceIdValues.GetMessagesByGeofenceIdValuesImpl(
            cursor.getString(0)!!,
            database.messageTableAdapter.typeAdapter.decode(cursor.getString(1)!!),
            cursor.getLong(2),
            cursor.getLong(3),
            cursor.getLong(4),
            cursor.getString(5)?.let { database.messageTableAdapter.triggerTypeAdapter.decode(it) },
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

    /**
     * GetBeaconQuery names its columns in the SELECT, so positions 0 to 4 here are uuid,
     * majorIdentifier, minorIdentifier, latitude and longitude, in that order.
     */
    public override fun getBeaconsByMessageId(messageId: String): Query<BeaconTable> = GetBeaconQuery(messageId) {
            cursor ->
        BeaconTable.BeaconTableImpl(
            cursor.getString(0)!!,
            cursor.getLong(1),
            cursor.getLong(2),
            cursor.getDouble(3)!!,
            cursor.getDouble(4)!!
        )
    }

    /**
     * Positions 0 to 3 follow the explicit column list in GetGeofenceQuery: id, latitude,
     * longitude, radius.
     */
    public override fun getGeofencesByMessageId(messageId: String): Query<GeofenceTable> =
            GetGeofenceQuery(messageId) { cursor ->
        GeofenceTable.GeofenceTableImpl(
            cursor.getString(0)!!,
            cursor.getDouble(1)!!,
            cursor.getDouble(2)!!,
            cursor.getDouble(3)!!
        )
    }

    /**
     * Returns no row until insertUpdateTime has written row 1.
     */
    public override fun getUpdateTime(): Query<GetUpdateTime> = DriverQuery(1_930_000_068, getUpdateTime,
            driver, "Campaign.sq", "getUpdateTime",
            "SELECT UpdateTime.timestampSeconds FROM UpdateTime WHERE id = 1") { cursor ->
        GetUpdateTime.GetUpdateTimeImpl(
            cursor.getLong(0)
        )
    }

    /**
     * Type and triggerType are stored as the adapters' encoded strings, the reverse of the
     * decoding in the read mappers.
     */
    public override fun insertMessage(
        id: String,
        type: MessageType,
        startTimestampSeconds: Long?,
        endTimestampSeconds: Long?,
        foregroundOnly: Long?,
        triggerType: TriggerType?,
        triggerDistanceMeters: Double?,
        minimumRecurringSeconds: Long?,
        title: String,
        body: String?,
        link: String?,
        imageUrl: String?,
        imageDescription: String?,
    ) {
        // This is a plain INSERT, unlike the INSERT OR REPLACE used for beacons, geofences and
        // links. A row that breaks a MessageTable constraint therefore makes this call fail
        // instead of replacing the stored row. The 13 is the number of parameters bound below.
        driver.execute(1_007_776_654, """
        |INSERT INTO MessageTable (id, type, startTimestampSeconds, endTimestampSeconds, foregroundOnly,
        |        triggerType, triggerDistanceMeters, minimumRecurringSeconds, title, body, link, imageUrl,
        |        imageDescription)
        |    VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)
        """.trimMargin(), 13) {
            bindString(1, id)
            bindString(2, database.messageTableAdapter.typeAdapter.encode(type))
            bindLong(3, startTimestampSeconds)
            bindLong(4, endTimestampSeconds)
            bindLong(5, foregroundOnly)
            // A null trigger type is bound as NULL rather than encoded, matching the nullable
            // decode at column 5.
            bindString(6, triggerType?.let { database.messageTableAdapter.triggerTypeAdapter.encode(it) })
            bindDouble(7, triggerDistanceMeters)
            bindLong(8, minimumRecurringSeconds)
            bindString(9, title)
            bindString(10, body)
            bindString(11, link)
            bindString(12, imageUrl)
            bindString(13, imageDescription)
        }
        // Notifies every list whose queries read MessageTable: all messages and both joined
        // message lookups.
        notifyQueries(1_007_776_654, {database.queries.messageQueries + database.queries.getAllMessages + database.queries.getMessagesByBeacon + database.queries.getMessagesByGeofenceId})
    }

    public override fun insertBeacon(
        uuid: String,
        majorIdentifier: Long?,
        minorIdentifier: Long?,
        latitude: Double,
        longitude: Double,
    ) {
        // With INSERT OR REPLACE, a row that clashes on a unique key of BeaconTable is deleted and
        // written again, so the call overwrites it instead of failing.
        driver.execute(1_795_247_069,
            """INSERT OR REPLACE INTO BeaconTable (uuid, majorIdentifier, minorIdentifier, latitude, longitude) VALUES (?1, ?2, ?3, ?4, ?5)""",
            5) {
            bindString(1, uuid)
            bindLong(2, majorIdentifier)
            bindLong(3, minorIdentifier)
            bindDouble(4, latitude)
            bindDouble(5, longitude)
        }
        // Both getBeaconsByMessageId and getMessagesByBeacon join BeaconTable, so both are
        // notified.
        notifyQueries(1_795_247_069, {database.queries.beaconQueries + database.queries.getBeaconsByMessageId + database.queries.getMessagesByBeacon})
    }

    /**
     * A null major or minor is stored as NULL. It still matches a beacon whose identifier is NULL,
     * because the reading joins compare these columns with IS.
     */
    public override fun insertMessageBeacon(
        messageId: String,
        beaconUuid: String,
        beaconMajorIdentifier: Long?,
        beaconMinorIdentifier: Long?,
    ) {
        driver.execute(1_711_327_602,
            """INSERT OR REPLACE
            |    INTO MessageBeaconTable (messageId, beaconUuid, beaconMajorIdentifier, beaconMinorIdentifier)
            |    VALUES (?1, ?2, ?3, ?4)""".trimMargin(), 4) {
            bindString(1, messageId)
            bindString(2, beaconUuid)
            bindLong(3, beaconMajorIdentifier)
            bindLong(4, beaconMinorIdentifier)
        }
        // Only the link changes here, so only the two queries that join MessageBeaconTable are
        // notified.
        notifyQueries(1_711_327_602, {database.queries.getBeaconsByMessageId + database.queries.getMessagesByBeacon})
    }

    public override fun insertGeofence(
        id: String,
        latitude: Double,
        longitude: Double,
        radius: Double,
    ) {
        driver.execute(-817_018_663,
            """INSERT OR REPLACE INTO GeofenceTable (id, latitude, longitude, radius) VALUES (?1, ?2, ?3, ?4)""",
            4) {
            bindString(1, id)
            bindDouble(2, latitude)
            bindDouble(3, longitude)
            bindDouble(4, radius)
        }
        // getMessagesByGeofenceId is not notified, because its SQL joins only MessageGeofenceTable
        // and never reads GeofenceTable.
        notifyQueries(-817_018_663, {database.queries.geofenceQueries + database.queries.getGeofencesByMessageId})
    }

    public override fun insertMessageGeofence(messageId: String, geofenceId: String) {
        driver.execute(140_752_174,
            """INSERT OR REPLACE INTO MessageGeofenceTable (messageId, geofenceId) VALUES (?1, ?2)""",
            2) {
            bindString(1, messageId)
            bindString(2, geofenceId)
        }
        // Both geofence lookups read the link table, so both are notified.
        notifyQueries(140_752_174, {database.queries.getGeofencesByMessageId + database.queries.getMessagesByGeofenceId})
    }

    public override fun insertUpdateTime(updateTime: Long?) {
        // Always writes id 1, the row getUpdateTime selects. INSERT OR REPLACE turns a clash on a
        // unique column into an overwrite instead of an error.
        driver.execute(-1_590_836_016, """INSERT OR REPLACE INTO UpdateTime VALUES (1, ?1)""", 1) {
            bindLong(1, updateTime)
        }
        notifyQueries(-1_590_836_016, {database.queries.getUpdateTime})
    }

    /**
     * Deletes every beacon row and notifies the same lists as insertBeacon, since both change
     * BeaconTable.
     */
    public override fun clearBeacons() {
        driver.execute(-869_908_726, """DELETE FROM BeaconTable""", 0)
        notifyQueries(-869_908_726, {database.queries.beaconQueries + database.queries.getBeaconsByMessageId + database.queries.getMessagesByBeacon})
    }

    /**
     * Uses the same notification set as insertGeofence, for the same reason.
     */
    public override fun clearGeofences() {
        driver.execute(705_789_070, """DELETE FROM GeofenceTable""", 0)
        notifyQueries(705_789_070, {database.queries.geofenceQueries + database.queries.getGeofencesByMessageId})
    }

    public override fun clearMessages() {
        // This statement deletes MessageTable rows only; the schema's trigger deletes their links,
        // and the beacon and geofence tables are left as they are.
        driver.execute(1_323_354_705, """DELETE FROM MessageTable""", 0)
        notifyQueries(1_323_354_705, {database.queries.messageQueries + database.queries.getAllMessages + database.queries.getMessagesByBeacon + database.queries.getMessagesByGeofenceId})
    }

    /**
     * Registers with getMessagesByBeacon, the list named by insertMessage, insertBeacon,
     * insertMessageBeacon, clearBeacons and clearMessages, so any of those writes re-runs it.
     */
    private inner class GetMessagesByBeaconQuery<out T : Any>(
        public val uuid: String,
        public val majorIdentifier: Long?,
        public val minorIdentifier: Long?,
        public val timestampSeconds: Long?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(getMessagesByBeacon, mapper) {
        // A null identifier is matched with IS, since = never matches NULL, in the join as in the
        // filter.
        public override fun execute(): SqlCursor = driver.executeQuery(null,
                """
        |SELECT * FROM MessageTable
        |    INNER JOIN MessageBeaconTable ON MessageTable.id = MessageBeaconTable.messageId
        |    INNER JOIN BeaconTable ON MessageBeaconTable.beaconUuid = BeaconTable.uuid
        |        AND MessageBeaconTable.beaconMajorIdentifier IS BeaconTable.majorIdentifier
        |        AND MessageBeaconTable.beaconMinorIdentifier IS BeaconTable.minorIdentifier
        |    WHERE BeaconTable.uuid = ?1 AND BeaconTable.majorIdentifier ${ if (majorIdentifier ==
                null) "IS" else "=" } ?2 AND BeaconTable.minorIdentifier ${ if (minorIdentifier !=
                null) "=" else "IS" } ?3
        |            AND (
        |                -- ?4 is timestamp, so if it's not null, compare to startTimestampSeconds and endTimestampSeconds
        |                ?4 IS NULL OR (
        |                    (MessageTable.startTimestampSeconds IS NULL OR MessageTable.startTimestampSeconds <= ?4)
        |                    AND (MessageTable.endTimestampSeconds IS NULL OR MessageTable.endTimestampSeconds > ?4)
        |                )
        |            )
        |    GROUP BY MessageTable.id
                """.trimMargin(), 4) {
            // Binding NULL to ?2 and ?3 works because the SQL switches to IS for a null argument.
            // For example, majorIdentifier null and minorIdentifier 7 give "majorIdentifier IS ?2
            // AND minorIdentifier = ?3", which matches beacons with no major and minor 7. The SQL
            // text changes with these arguments, so executeQuery gets a null identifier: no single
            // prepared statement fits every call.
            bindString(1, uuid)
            bindLong(2, majorIdentifier)
            bindLong(3, minorIdentifier)
            // With start 100 and end 200, timestamp 100 keeps the message and 200 drops it. A null
            // timestamp skips the window check. GROUP BY MessageTable.id leaves one row per
            // message when several link rows match.
            bindLong(4, timestampSeconds)
        }

        public override fun toString(): String = "Campaign.sq:getMessagesByBeaconValues"
    }

    /**
     * Registers with getMessagesByGeofenceId, which insertMessage, insertMessageGeofence and
     * clearMessages notify.
     */
    private inner class GetMessagesByGeofenceIdQuery<out T : Any>(
        public val geofenceId: String,
        public val timestampSeconds: Long?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(getMessagesByGeofenceId, mapper) {
        /**
         * Matches on the link's geofenceId alone, so a link whose geofence row is missing still
         * returns its messages. The window test is the same as in the beacon query: start
         * inclusive, end exclusive, skipped when ?2 is NULL. GROUP BY keeps one row per message.
         */
        public override fun execute(): SqlCursor = driver.executeQuery(813_255_148, """
        |SELECT * FROM MessageTable
        |    INNER JOIN MessageGeofenceTable ON MessageTable.id = MessageGeofenceTable.messageId
        |    WHERE MessageGeofenceTable.geofenceId = ?1
        |            AND (
        |                -- ?2 is timestamp, so if it's not null, compare to startTimestampSeconds and endTimestampSeconds
        |                ?2 IS NULL OR (
        |                    (MessageTable.startTimestampSeconds IS NULL OR MessageTable.startTimestampSeconds <= ?2)
        |                    AND (MessageTable.endTimestampSeconds IS NULL OR MessageTable.endTimestampSeconds > ?2)
        |                )
        |            )
        |    GROUP BY MessageTable.id
        """.trimMargin(), 2) {
            bindString(1, geofenceId)
            bindLong(2, timestampSeconds)
        }

        public override fun toString(): String = "Campaign.sq:getMessagesByGeofenceId"
    }

    /**
     * Registers with getBeaconsByMessageId, which insertBeacon, insertMessageBeacon and
     * clearBeacons notify.
     */
    private inner class GetBeaconQuery<out T : Any>(
        public val messageId: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(getBeaconsByMessageId, mapper) {
        /**
         * Identifiers are joined with IS, so a link with a NULL major or minor finds a beacon
         * whose identifier is also NULL. With =, such rows would never join.
         */
        public override fun execute(): SqlCursor = driver.executeQuery(-1_183_173_046, """
        |SELECT uuid, majorIdentifier, minorIdentifier, latitude, longitude FROM BeaconTable
        |    INNER JOIN MessageBeaconTable ON BeaconTable.uuid = MessageBeaconTable.beaconUuid
        |        AND BeaconTable.majorIdentifier IS MessageBeaconTable.beaconMajorIdentifier
        |        AND BeaconTable.minorIdentifier IS MessageBeaconTable.beaconMinorIdentifier
        |    WHERE MessageBeaconTable.messageId = ?1
        """.trimMargin(), 1) {
            bindString(1, messageId)
        }

        public override fun toString(): String = "Campaign.sq:getBeaconsByMessageId"
    }

    /**
     * Registered in getGeofencesByMessageId, so geofence and link writes re-run it.
     */
    private inner class GetGeofenceQuery<out T : Any>(
        public val messageId: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(getGeofencesByMessageId, mapper) {
        /**
         * The inner join drops links whose geofence row no longer exists, for example after
         * clearGeofences.
         */
        public override fun execute(): SqlCursor = driver.executeQuery(-939_028_474, """
        |SELECT id, latitude, longitude, radius FROM GeofenceTable
        |    INNER JOIN MessageGeofenceTable ON GeofenceTable.id = MessageGeofenceTable.geofenceId
        |    WHERE MessageGeofenceTable.messageId = ?1
        """.trimMargin(), 1) {
            bindString(1, messageId)
        }

        public override fun toString(): String = "Campaign.sq:getGeofencesByMessageId"
    }
}
