/*
 * Tests the SQL-backed campaign repository under Robolectric by inserting messages through
 * campaignQueries and reading them back by beacon, by geofence with an optional time, and in full.
 * Each test gets its own repository from the field initializer. Re-inserting a message with the
 * same id replaces that message's links to beacons. Another message's links to the same beacon are
 * kept. Dropping a table under the repository makes the next read fail with SQLiteException rather
 * than hang. A message's time window includes its start, excludes its end, and treats null bounds
 * as open.
 */
package app.campaign.repository

import app.beacon.common.Beacon
import app.geofence.model.Geofence
import app.message.model.Message
import android.database.sqlite.SQLiteException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlDelightCampaignDataRepositoryTest {
    private val repository = openStore { 0L }

    /**
     * start and end bound the trigger window, and null leaves that side open, as
     * timeWindowIncludesStartAndExcludesEnd shows. The content title is the message id, so two
     * messages differ only in what the caller passes.
     */
    private fun message(id: String, start: Long? = null, end: Long? = null, beacons: List<Beacon> = emptyList(),
                        geofences: List<Geofence> = emptyList()) = Message(
        id, Message.MessageType.UNKNOWN,
        Message.Trigger(start, end, true, Message.Trigger.TriggerType.ENTER, null, 60L),
        Message.Content(id, "body", "https://l", null, "alt"), beacons, geofences
    )

    /**
     * Inserts every given message in one call on the shared repository. A later call with an id
     * already stored overwrites that message's beacon links, as the first test relies on.
     */
    private fun store(vararg messages: Message) = with(repository) { campaignQueries.insertMessages(messages.toList()) }

    /**
     * Sorted so that assertions don't depend on the row order a query returns.
     */
    private fun Collection<Message>.ids() = map { it.id }.sorted()

    @Test
    fun sharedBeaconsGiveOneRowPerMessageAndANewSetDropsTheOldLinks() = runBlocking {
        val b1 = Beacon("u", 1, 2, 1.0, 2.0)
        val b2 = Beacon("u", 5, 6, 3.0, 4.0)
        val a = message("a", beacons = listOf(b1))
        val b = message("b", beacons = listOf(b1, b2))
        store(a, b)

        // b1 is linked to both messages, and each comes back once with all of its own beacons.
        // Sorting by id is needed because two rows can come back in either order.
        assertEquals(listOf(a, b), repository.getBeaconMessages(b1, null).sortedBy { it.id })
        assertEquals(listOf(b), repository.getBeaconMessages(b2, null).toList())
        // Same uuid and major as b2 but minor 7 instead of 6 finds nothing, so a lookup must match
        // every identifier.
        assertEquals(emptyList<Message>(), repository.getBeaconMessages(Beacon("u", 5, 7, 0.0, 0.0), null).toList())

        // The next update moves "b" off b1, which "a" still uses.
        store(a, message("b", beacons = listOf(b2)))
        // "a" keeps its link to b1 after "b" is re-stored without it, so replacing one message's
        // links leaves other messages' links alone.
        assertEquals(listOf("a"), repository.getBeaconMessages(b1, null).ids())
        assertEquals(listOf(b2), repository.getBeaconMessages(b2, null).single().beacons)

        // A beacon without a major id is stored, linked and found with its null.
        val anyMajor = Beacon("u", null, 2, 0.0, 0.0)
        store(message("n", beacons = listOf(anyMajor)))
        assertEquals(listOf(anyMajor), repository.getBeaconMessages(anyMajor, null).single().beacons)
    }

    @Test
    fun aFailingQueryEndsTheReadWithItsError() = runBlocking {
        store(message("a", beacons = listOf(Beacon("u", 1, 2, 1.0, 2.0))))
        // Drops the table through a second handle on the same database file, so the repository's
        // next query fails inside SQLite.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("campaign.db", 0, null).execSQL("DROP TABLE BeaconTable")

        // Runs the read off the test thread under a timeout, so a read that hangs instead of
        // throwing fails the test rather than blocking it.
        val read = GlobalScope.async { runCatching { repository.getMessages() }.exceptionOrNull() }
        assertTrue(withTimeout(5000) { read.await() } is SQLiteException)
    }

    @Test
    fun timeWindowIncludesStartAndExcludesEnd() = runBlocking {
        val g1 = Geofence("g1", 1.0, 2.0, 30f)
        val g2 = Geofence("g2", 3.0, 4.0, 40f)
        store(message("w", 100L, 200L, geofences = listOf(g1, g2)), message("open", geofences = listOf(g1)))

        // Time 99 is before w's start of 100, so only "open", which has no bounds, matches.
        assertEquals(listOf("open"), repository.getGeofenceMessages("g1", 99L).ids())
        assertEquals(listOf("open", "w"), repository.getGeofenceMessages("g1", 100L).ids())
        assertEquals(listOf("open", "w"), repository.getGeofenceMessages("g1", 199L).ids())
        // Time 200 equals w's end and is excluded; at 199 it was still included.
        assertEquals(listOf("open"), repository.getGeofenceMessages("g1", 200L).ids())
        // A null time skips the window check, so w matches regardless of its bounds.
        assertEquals(listOf("open", "w"), repository.getGeofenceMessages("g1", null).ids())
        // A message found through g2 still carries both of its geofences, in stored order.
        assertEquals(listOf(g1, g2), repository.getGeofenceMessages("g2", 150L).single().geofences)
    }
}
