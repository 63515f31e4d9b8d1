/*
 * Reads campaign messages from a SQLDelight BeaconStore, turns each row into a Message, and can
 * also write a set of messages back. Each of the three read methods runs one message query on the
 * IO dispatcher. For every row it gets, it calls getBeaconAndGeofenceRowsByMessageId to fetch that
 * message's linked beacon and geofence rows, then passes them to the toMessage overload that
 * matches the row type. The three overloads build the same Message from three generated row types,
 * so a column change needs the same edit in each. insertMessages goes the other way, clearing the
 * tables and writing every message with its links.
 */
package app.campaign.repository

import app.beacon.common.Beacon
import app.beacon.store.BeaconStore
import app.beacon.store.BeaconTable
import app.beacon.store.GeofenceTable
import app.beacon.store.GetMessagesByBeaconValues
import app.beacon.store.GetMessagesByGeofenceIdValues
import app.beacon.store.MessageTable
import app.beacon.toBeacon
import app.beacon.toGeofence
import app.beacon.toTriggerType
import app.message.model.Message
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class SqlDelightCampaignDataRepository(
  val campaignQueries: BeaconStore,
  private val getCurrentTimestampSeconds: () -> Long,
) : MessageRepository {

  /**
   * Every query runs on Dispatchers.IO, so the blocking executeAsList calls stay off the caller's
   * thread.
   */
  private val dispatcher: CoroutineDispatcher = Dispatchers.IO

  override suspend fun getMessages(): Collection<Message> = coroutineScope {
    // The query runs in a child launched on the dispatcher. Only that child resumes the
    // continuation, once it has the mapped list; the continuation is cancellable, so a failed
    // child or a cancelled caller ends the wait with that error.
    suspendCancellableCoroutine { cont ->
      launch(dispatcher) {
        val messageTables = campaignQueries.getAllMessages().executeAsList()
        // If the child is cancelled after the main query, it stops here, so no per-message lookups
        // start for a result that will not be delivered.
        if (!isActive) return@launch
        // Each row costs one more call that runs two queries, so 3 messages mean 1 + 3 × 2 = 7
        // queries in all; map runs the lookups one after another, each finishing before the next
        // starts.
        val messages = messageTables.map { messageTable ->
          val (beaconTables, geofenceTables) = getBeaconAndGeofenceRowsByMessageId(messageTable.id)
          messageTable.toMessage(beaconTables, geofenceTables)
        }
        if (isActive) cont.resume(messages)
      }
    }
  }

  override suspend fun getBeaconMessages(beacon: Beacon, timestampSeconds: Long?): Collection<Message> = coroutineScope {
    suspendCancellableCoroutine { cont ->
      launch(dispatcher) {
        // A null major or minor identifier stays null and is passed to the query as null;
        // timestampSeconds is also passed through unchanged and may be null.
        val major = beacon.majorIdentifier?.toLong()
        val minor = beacon.minorIdentifier?.toLong()
        val messagesByBeacon = campaignQueries.getMessagesByBeacon(
          beacon.uuid,
          major,
          minor,
          timestampSeconds
        ).executeAsList()
        if (!isActive) return@launch
        val messages = messagesByBeacon.map { messagesByBeaconValues ->
          val (beaconTables, geofenceTables) = getBeaconAndGeofenceRowsByMessageId(messagesByBeaconValues.id)
          messagesByBeaconValues.toMessage(beaconTables, geofenceTables)
        }
        if (isActive) cont.resume(messages)
      }
    }
  }

  override suspend fun getGeofenceMessages(geofenceId: String, timestampSeconds: Long?): Collection<Message> = coroutineScope {
    suspendCancellableCoroutine { cont ->
      launch(dispatcher) {
        // This follows the same steps as getBeaconMessages, with the geofence request id as the
        // only key besides the optional timestamp.
        val messagesByGeofenceId = campaignQueries.getMessagesByGeofenceId(geofenceId, timestampSeconds).executeAsList()
        if (!isActive) return@launch
        val messages = messagesByGeofenceId.map { messagesByGeofenceIdValues ->
          val (beaconTables, geofenceTables) = getBeaconAndGeofenceRowsByMessageId(messagesByGeofenceIdValues.id)
          messagesByGeofenceIdValues.toMessage(beaconTables, geofenceTables)
        }
        if (isActive) cont.resume(messages)
      }
    }
  }

  /**
   * Returns the beacon rows and the geofence rows linked to messageId as a Pair, in that order,
   * which the callers destructure. Both queries run in sequence in one child on the IO dispatcher;
   * a message with no links gives two empty lists.
   */
  suspend fun getBeaconAndGeofenceRowsByMessageId(messageId: String) = coroutineScope {
    suspendCancellableCoroutine { cont ->
      launch(dispatcher) {
        val beaconRows = campaignQueries.getBeaconsByMessageId(messageId).executeAsList()
        val geofenceRows = campaignQueries.getGeofencesByMessageId(messageId).executeAsList()
        if (isActive) cont.resume(Pair(beaconRows, geofenceRows))
      }
    }
  }

  /**
   * foregroundOnly is stored as a Long, so 0 gives false and any other value, such as 1, gives
   * true. triggerDistanceMeters is converted to Float, so 12.5 becomes 12.5f and null stays null.
   */
  fun GetMessagesByBeaconValues.toMessage(
    beaconRows: List<BeaconTable>,
    geofenceRows: List<GeofenceTable>,
  ): Message {
    val trigger = Message.Trigger(
      startTimestampSeconds = startTimestampSeconds,
      endTimestampSeconds = endTimestampSeconds,
      isForegroundOnly = foregroundOnly != 0L,
      type = this.triggerType.toTriggerType(),
      triggerDistanceMeters = triggerDistanceMeters?.toFloat(),
      minimumRecurringSeconds = minimumRecurringSeconds,
    )
    val content = Message.Content(
      title = title,
      body = body,
      link = link,
      imageUrl = imageUrl,
      imageDescription = imageDescription,
    )
    return Message(
      id = id,
      type = type,
      trigger = trigger,
      content = content,
      beacons = beaconRows.map { it.toBeacon() },
      geofences = geofenceRows.map { it.toGeofence() },
    )
  }

  /**
   * This is the same mapping as the beacon-row overload, for rows from the geofence query.
   */
  fun GetMessagesByGeofenceIdValues.toMessage(
    beaconRows: List<BeaconTable>,
    geofenceRows: List<GeofenceTable>,
  ): Message {
    val trigger = Message.Trigger(
      startTimestampSeconds = startTimestampSeconds,
      endTimestampSeconds = endTimestampSeconds,
      isForegroundOnly = foregroundOnly != 0L,
      type = triggerType.toTriggerType(),
      triggerDistanceMeters = triggerDistanceMeters?.toFloat(),
      minimumRecurringSeconds = minimumRecurringSeconds,
    )
    val content = Message.Content(
      title = title,
      body = body,
      link = link,
      imageUrl = imageUrl,
      imageDescription = imageDescription,
    )
    return Message(
      id = id,
      type = type,
      trigger = trigger,
      content = content,
      beacons = beaconRows.map { it.toBeacon() },
      geofences = geofenceRows.map { it.toGeofence() },
    )
  }

  /**
   * This is the same mapping again, for rows that getMessages reads from the full message table.
   */
  fun MessageTable.toMessage(
    beaconRows: List<BeaconTable>,
    geofenceRows: List<GeofenceTable>,
  ): Message {
    val trigger = Message.Trigger(
      startTimestampSeconds = startTimestampSeconds,
      endTimestampSeconds = endTimestampSeconds,
      isForegroundOnly = foregroundOnly != 0L,
      type = this.triggerType.toTriggerType(),
      triggerDistanceMeters = triggerDistanceMeters?.toFloat(),
      minimumRecurringSeconds = minimumRecurringSeconds,
    )
    val content = Message.Content(
      title = title,
      body = body,
      link = link,
      imageUrl = imageUrl,
      imageDescription = imageDescription,
    )
    return Message(
      id = id,
      type = type,
      trigger = trigger,
      content = content,
      beacons = beaconRows.map { it.toBeacon() },
      geofences = geofenceRows.map { it.toGeofence() },
    )
  }

  /**
   * Replaces the stored messages, beacons and geofences with [messages] and their links, the
   * reverse of the toMessage mappings.
   */
  fun BeaconStore.insertMessages(messages: Collection<Message>) {
    // All three clears run before any insert, so none of the rows written below is removed by
    // them; with an empty collection, only the clears run.
    clearMessages()
    clearBeacons()
    clearGeofences()
    for (message in messages) {
      with(message) {
        // isForegroundOnly is written as 1L or 0L, which toMessage reads back through != 0L. The
        // Float distance is written as a Double, so a round trip keeps both values.
        insertMessage(
          id, type, trigger.startTimestampSeconds, trigger.endTimestampSeconds,
          if (trigger.isForegroundOnly) 1L else 0L, trigger.type,
          trigger.triggerDistanceMeters?.toDouble(), trigger.minimumRecurringSeconds,
          content.title, content.body, content.link, content.imageUrl, content.imageDescription
        )
      }
      for (beacon in message.beacons) {
        val major = beacon.majorIdentifier?.toLong()
        val minor = beacon.minorIdentifier?.toLong()
        // The beacon row is written before the link row that names it by message id, uuid, major
        // and minor. A beacon listed by several messages goes to insertBeacon once per message.
        insertBeacon(beacon.uuid, major, minor, beacon.latitude, beacon.longitude)
        insertMessageBeacon(message.id, beacon.uuid, major, minor)
      }
      for (geofence in message.geofences) {
        // radius is converted to Double for the column, and requestId is the key that both the
        // geofence row and its link row use.
        insertGeofence(geofence.requestId, geofence.latitude, geofence.longitude, geofence.radius.toDouble())
        insertMessageGeofence(message.id, geofence.requestId)
      }
    }
  }
}
