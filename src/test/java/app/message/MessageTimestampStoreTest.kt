/*
 * Tests MessageTimestampStore, whose clock lambda is read on each record. recordTriggerTimes
 * stamps each given message with the current time. getLastTriggerTimestampSeconds returns the last
 * stamp, or null when the message has none. retainAll forgets every message not in the new list.
 */
package app.message

import app.message.model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTimestampStoreTest {
    private fun message(id: String) = Message(
        id, Message.MessageType.PROXIMITY_MESSAGE,
        Message.Trigger(null, null, false, Message.Trigger.TriggerType.ENTER, null, null),
        Message.Content(id, null, null, null, null), emptyList(), emptyList()
    )

    @Test
    fun keepsTheLastTriggerTimePerMessageAndPrunesDroppedMessages() {
        var now = 100L
        // The lambda reads now each time it is called, so changing now moves the store's clock.
        val store = MessageTimestampStore { now }
        val (a, b, c) = listOf("a", "b", "c").map(::message)

        store.recordTriggerTimes(listOf(a, b))
        now = 250L
        // Only b is stamped again, so a keeps 100 while b moves to 250.
        store.recordTriggerTimes(listOf(b))
        assertEquals(100L, store.getLastTriggerTimestampSeconds(a))
        assertEquals(250L, store.getLastTriggerTimestampSeconds(b))
        assertNull(store.getLastTriggerTimestampSeconds(c))

        // The messages changed: a is gone, so its time is forgotten.
        store.retainAll(listOf(b, c))
        assertNull(store.getLastTriggerTimestampSeconds(a))
        assertEquals(250L, store.getLastTriggerTimestampSeconds(b))
    }
}
