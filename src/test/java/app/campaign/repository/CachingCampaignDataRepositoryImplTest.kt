/*
 * A Robolectric test of CachingCampaignDataRepositoryImpl over a file-backed SQLDelight store. The
 * first read fetches, parses one server item into a Message with its beacon and geofence, and
 * stores it. Reads while the data is younger than the TTL come from the store, including lookups
 * by beacon and geofence. Once stale, a read fetches again; a failure goes to errorFlow while the
 * stored messages still answer. The fetcher counts its calls and returns whatever answer holds.
 */
package app.campaign.repository

import app.beacon.common.Beacon
import app.beacon.store.MessageTable
import app.campaign.db.GeofenceDatabaseImpl
import app.geofence.error.GeofenceException
import app.geofence.model.Geofence
import app.message.model.Message
import app.messages.ErrorResult
import app.messages.MessageFetcher
import app.messages.MessageResponseDataItem
import app.messages.MessagesResponse
import app.messages.Value
import app.messages.ValueBase
import com.squareup.sqldelight.EnumColumnAdapter
import com.squareup.sqldelight.android.AndroidSqliteDriver
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store as EntryPointDependenciesImpl builds it: the real driver on the app's database file. */
fun openStore(clock: () -> Long): SqlDelightCampaignDataRepository {
    // A named database file, unlike an in-memory one, so the data is held on disk.
    val driver = AndroidSqliteDriver(GeofenceDatabaseImpl.Schema, RuntimeEnvironment.getApplication(), "campaign.db")
    val database = GeofenceDatabaseImpl(driver, MessageTable.TypeAdapters(EnumColumnAdapter(), EnumColumnAdapter()))
    return SqlDelightCampaignDataRepository(database.queries, clock)
}

/**
 * Coordinates are listed longitude first, [13.4, 52.5], and the expected Beacon and Geofence take
 * latitude 52.5 and longitude 13.4. leaving maps to EXIT.
 */
private const val ITEM = """{"id":"m1","type":"proximity_message",
 "attributes":{"end_at":"2030-01-01T00:00:00Z","trigger_when":"leaving","trigger_distance_in_meters":7.5,
   "content":{"title":"Hi","image":{"url":"https://x/i.png"}}},
 "relationships":{"beacons":{"data":[{"id":"b1","type":"beacon"}]},"geofences":{"data":[{"id":"g1","type":"geofence"}]}},
 "meta":{"beacons":{"data":[{"id":"b1","type":"beacon","attributes":{"uuid":"u1","major_identifier":1,
     "minor_identifier":2,"geometry":{"type":"Point","coordinates":[13.4,52.5]}}}]},
   "geofences":{"data":[{"id":"g1","type":"geofence","attributes":{"geometry":{"type":"Circle",
     "coordinates":[13.4,52.5],"radius":50}}}]}}}"""

@RunWith(RobolectricTestRunner::class)
class CachingCampaignDataRepositoryImplTest {
    private var now = 1_000L
    private var fetches = 0
    private var answer: ValueBase<MessagesResponse> = Value(MessagesResponse(listOf(MessageResponseDataItem.parse(ITEM))))
    private val fetcher = object : MessageFetcher {
        override suspend fun fetchMessages() = CompletableDeferred(answer).also { fetches++ }
    }

    @Test
    fun storesFetchedMessagesAndAnswersFromTheStoreWhileFresh() = runBlocking {
        // The TTL is 300 s against a clock that starts at 1000.
        val repository = CachingCampaignDataRepositoryImpl(GlobalScope, { now }, openStore { now }, fetcher, 300L)
        val errors = mutableListOf<GeofenceException>()
        repository.errorFlow.addListener { errors.add(it) }

        val fetched = repository.getMessages().toList()
        assertEquals(1, fetches)
        // With no start_at the start is null; end_at becomes epoch seconds, 7.5 becomes the
        // trigger distance and the image URL the fourth content field.
        val expected = Message(
            "m1", Message.MessageType.PROXIMITY_MESSAGE,
            Message.Trigger(null, 1_893_456_000L, false, Message.Trigger.TriggerType.EXIT, 7.5f, null),
            Message.Content("Hi", null, null, "https://x/i.png", null),
            listOf(Beacon("u1", 1, 2, 52.5, 13.4)), listOf(Geofence("g1", 52.5, 13.4, 50f))
        )
        assertEquals(listOf(expected), fetched)

        // Younger than the TTL: every read comes from the store, with links and trigger intact.
        now += 299
        assertEquals(fetched, repository.getMessages().toList())
        // The lookup beacon has coordinates 0, 0 yet still matches on uuid, major and minor.
        assertEquals(fetched, repository.getBeaconMessages(Beacon("u1", 1, 2, 0.0, 0.0), now).toList())
        assertEquals(fetched, repository.getGeofenceMessages("g1", now).toList())
        assertEquals(1, fetches)

        // Stale: it fetches again; a failed fetch is reported and the stored messages still answer.
        now += 1
        answer = ErrorResult(503, "down")
        assertEquals(fetched, repository.getMessages().toList())
        assertEquals(2, fetches)
        // Exactly one error is reported, carrying the fetch's 503 code.
        assertEquals(503, errors.single().code)
    }
}
