package app.database.adapter

import app.campaign.db.GeofenceDatabaseImpl
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.db.SqlPreparedStatement

/**
 * Holds the campaign database's open driver and the database built on it, so that both can be
 * closed and forgotten together. The database runs through the holder, which opens a new driver
 * on its next use after the open one was closed and forgotten.
 */
class DatabaseDriverHolder(val driverFactory: () -> SqlDriver) : SqlDriver {
    var driver: SqlDriver? = null

    var messageDatabase: GeofenceDatabaseImpl? = null

    private val openDriver: SqlDriver
        get() = synchronized(this) { driver ?: driverFactory().also { driver = it } }

    override fun executeQuery(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?
    ): SqlCursor = openDriver.executeQuery(identifier, sql, parameters, binders)

    override fun execute(identifier: Int?, sql: String, parameters: Int, binders: (SqlPreparedStatement.() -> Unit)?) =
        openDriver.execute(identifier, sql, parameters, binders)

    override fun newTransaction(): Transacter.Transaction = openDriver.newTransaction()

    override fun currentTransaction(): Transacter.Transaction? = openDriver.currentTransaction()

    override fun close() {
        synchronized(this) { driver?.close() }
    }
}
