/*
 * Describes one row of a SQLDelight message table. The interface lists the columns, Impl is the
 * immutable data class that carries a row, and TypeAdapters bundles the ColumnAdapters for the two
 * enum-typed columns. Nullable properties mirror nullable columns; only id, type and title are
 * non-null.
 */
package app.beacon.store

import app.message.model.Message
import com.squareup.sqldelight.ColumnAdapter

interface MessageTable {
  val id: String

  /**
   * Stored as a String and converted by TypeAdapters.typeAdapter.
   */
  val type: Message.MessageType

  val startTimestampSeconds: Long?

  val endTimestampSeconds: Long?

  val foregroundOnly: Long?
  /**
   * Column to hold the trigger type
   */
  val triggerType: Message.Trigger.TriggerType?

  val triggerDistanceMeters: Double?

  val minimumRecurringSeconds: Long?

  val title: String

  val body: String?

  val link: String?

  val imageUrl: String?

  val imageDescription: String?

  data class Impl(
    override val id: String,
    override val type: Message.MessageType,
    override val startTimestampSeconds: Long?,
    override val endTimestampSeconds: Long?,
    override val foregroundOnly: Long?,
    override val triggerType: Message.Trigger.TriggerType?,
    override val triggerDistanceMeters: Double?,
    override val minimumRecurringSeconds: Long?,
    override val title: String,
    override val body: String?,
    override val link: String?,
    override val imageUrl: String?,
    override val imageDescription: String?
  ) : MessageTable {
    // Prints every column on its own line; trimMargin strips the leading whitespace and the |
    // marker from each line, replacing the data class's default single-line toString.
    override fun toString(): String = """
    |MessageTable.Impl [
    |  id: $id
    |  type: $type
    |  startTimestampSeconds: $startTimestampSeconds
    |  endTimestampSeconds: $endTimestampSeconds
    |  foregroundOnly: $foregroundOnly
    |  triggerType: $triggerType
    |  triggerDistanceMeters: $triggerDistanceMeters
    |  minimumRecurringSeconds: $minimumRecurringSeconds
    |  title: $title
    |  body: $body
    |  link: $link
    |  imageUrl: $imageUrl
    |  imageDescription: $imageDescription
    |]
    """.trimMargin()
  }

  /**
   * ColumnAdapter instances that convert the enum columns type and triggerType to their String
   * form and back; triggerTypeAdapter is typed on the non-null enum even though the column is
   * nullable.
   */
  class TypeAdapters(
    val typeAdapter: ColumnAdapter<Message.MessageType, String>,
    val triggerTypeAdapter: ColumnAdapter<Message.Trigger.TriggerType, String>
  )
}
