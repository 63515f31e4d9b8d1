/*
 * Plain JVM tests of two message rules. One is the minimum recurring interval, checked against the
 * last trigger time. The other is getMessagesByTime, which sorts messages into past, present and
 * future at a given timestamp. The message helper builds an ENTER proximity message with no
 * beacons or geofences, varying only the active window, the foreground flag and the minimum
 * interval.
 */
package app.beacon

import app.beacon.common.Beacon
import app.campaign.repository.MessageRepository
import app.geofence.model.Geofence
import app.message.model.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Start and end fill the first two Trigger positions and minimum fills the last; the null between
 * them leaves the trigger distance unset.
 */
private fun message(id: String = "m", start: Long? = null, end: Long? = null, foregroundOnly: Boolean = false, minimum: Long? = null) =
    Message(
        id, Message.MessageType.PROXIMITY_MESSAGE,
        Message.Trigger(start, end, foregroundOnly, Message.Trigger.TriggerType.ENTER, null, minimum),
        Message.Content("t", null, null, null, null), emptyList<Beacon>(), emptyList<Geofence>()
    )

class TriggerRulesTest {
    @Test
    fun recurrenceIsBlockedOnlyInsideTheMinimumInterval() {
        val last: (Message) -> Long? = { 1000L }
        // Last trigger at 1000 with minimum 60: at 1059 only 59 s have passed, so it is blocked.
        // At 1060 exactly 60 have passed, so it is not; the bound is exclusive.
        assertTrue(message(minimum = 60).isWithinMinimumRecurringInterval(1059, last))
        assertFalse(message(minimum = 60).isWithinMinimumRecurringInterval(1060, last))
        // Without a last trigger time, or without a minimum, the message is never blocked.
        assertFalse(message(minimum = 60).isWithinMinimumRecurringInterval(1001) { null })
        assertFalse(message().isWithinMinimumRecurringInterval(1001, last))
    }

    @Test
    fun messagesAreSortedByTheirActiveWindow() {
        // At timestamp 100: a start equal to now counts as present, an end equal to now counts as
        // past, start 101 is future, and no bounds is present. The expected lists keep input
        // order.
        val messages = listOf(
            message("open"), message("starts-now", start = 100), message("ends-now", end = 100),
            message("starts-later", start = 101), message("running", start = 50, end = 101)
        )
        val repository = object : MessageRepository {
            override suspend fun getMessages() = messages
            override suspend fun getBeaconMessages(beacon: Beacon, timestamp: Long?) = TODO()
            override suspend fun getGeofenceMessages(geofenceId: String, timestamp: Long?) = TODO()
        }
        val result = runBlocking { getMessagesByTime(repository, 100) }
        assertEquals(listOf("ends-now"), result.past.map { it.id })
        assertEquals(listOf("open", "starts-now", "running"), result.present.map { it.id })
        assertEquals(listOf("starts-later"), result.future.map { it.id })
    }
}
