/*
 * Robolectric tests that wire MessageTriggerController to a caching repository over an in-memory
 * SQLite store. Around it sit a fetch answer the test sets, recording monitors, a callback-driven
 * location stream and clocks that all read now. Each test starts the controller, fetches, and
 * emits beacon, geofence or location events. settle() then waits for every coroutine in the scope
 * before the test checks triggered ids, monitor items, stored trigger times and alarms on the
 * shadow AlarmManager. The trigger callback both records ids and stores trigger times, so
 * recurrence rules see what the test triggered.
 */
package app.beacon.campaign

import android.app.AlarmManager
import android.location.Location
import app.alarm.scheduling.ProximityServiceStateUpdateSchedulerImpl
import app.alarm.scheduling.UpdateLocalMessagesScheduler
import app.beacon.common.Beacon
import app.beacon.common.EventPayload
import app.beacon.common.MonitorEventPayload
import app.beacon.common.RangeEventPayload
import app.beacon.common.Region
import app.beacon.store.MessageTable
import app.campaign.db.GeofenceDatabaseImpl
import app.campaign.repository.CachingCampaignDataRepositoryImpl
import app.campaign.repository.SqlDelightCampaignDataRepository
import app.geofence.model.Geofence
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceEventPayload.GeofenceEventType
import app.geofence.model.GeofenceWithConfig
import app.geofence.model.GeofenceWithConfig.GeofenceTransition
import app.listener.CallbackList
import app.listener.ListenerRegistry
import app.location3.LocationStream
import app.message.MessageTimestampStore
import app.messages.ErrorResult
import app.messages.MessageFetcher
import app.messages.MessageResponseDataItem
import app.messages.MessagesResponse
import app.messages.Value
import app.messages.ValueBase
import app.timer.TimeSource
import com.squareup.sqldelight.EnumColumnAdapter
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.welbemex.beacon.taskscheduling.ProximityServiceStateUpdateBroadcastReceiver
import com.welbemex.beacon.taskscheduling.UpdateLocalMessagesBroadcastReceiver
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records the items it is given; stopped means null. */
private class Monitor<I, E> : ProximityMonitor<I, E> {
    /**
     * Tests emit beacon or geofence events through this list to reach the controller's listeners.
     */
    val events = CallbackList<E>()
    /**
     * Null means never set, or stopped by stop(); otherwise it holds the last items passed to
     * setItems.
     */
    var set: Collection<I>? = null
    override fun setItems(items: Collection<I>) { set = items }
    override fun events() = events
    override suspend fun awaitUpdate() {}
    override fun stop() { set = null }
}

/** One server message on beacon u/1/2 and geofence g; [extra] adds attributes. */
private fun item(id: String, trigger: String, extra: String = "") = MessageResponseDataItem.parse("""
{"id":"$id","type":"proximity_message","attributes":{"trigger_when":"$trigger"$extra,"content":{"title":"t"}},
 "relationships":{"beacons":{"data":[{"id":"b","type":"beacon"}]},"geofences":{"data":[{"id":"g","type":"geofence"}]}},
 "meta":{"beacons":{"data":[{"id":"b","type":"beacon","attributes":{"uuid":"u","major_identifier":1,"minor_identifier":2,
   "geometry":{"type":"Point","coordinates":[0,0]}}}]},
  "geofences":{"data":[{"id":"g","type":"geofence","attributes":{"geometry":{"type":"Circle","coordinates":[0,0],"radius":50}}}]}}}""")

/** 1970-01-01T00:mm:ssZ, i.e. seconds since the epoch. */
private fun at(key: String, seconds: Int) = ""","$key":"1970-01-01T00:%02d:%02dZ"""".format(seconds / 60, seconds % 60)

/**
 * The campaign classes joined as EntryPointDependenciesImpl joins them, on a real SQLite
 * repository; the server answer and the two monitors are stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    // The clock in seconds, read by every component; alarms are in milliseconds, so 1000 s shows
    // up as 1000_000.
    private var now = 1000L
    private var foreground = false
    // Starts as a 500 error; fetch replaces it only when given items.
    private var answer: ValueBase<MessagesResponse> = ErrorResult(500, null)
    // Every coroutine the repository and controller launch is a child of this job, and settle()
    // joins them. SupervisorJob keeps one failing child from cancelling the others.
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    // A null database name gives an in-memory SQLite database, so each test starts empty.
    private val database = GeofenceDatabaseImpl(
        AndroidSqliteDriver(GeofenceDatabaseImpl.Schema, app, null),
        MessageTable.TypeAdapters(EnumColumnAdapter(), EnumColumnAdapter())
    )
    // The TTL is 14400 s, so after a good fetch at 1000 the update alarm lands at 15400 s.
    private val repository = CachingCampaignDataRepositoryImpl(
        scope, { now }, SqlDelightCampaignDataRepository(database.queries) { now },
        object : MessageFetcher {
            override suspend fun fetchMessages() = CompletableDeferred(answer)
        }, 14400L
    )
    // Stores last trigger times against the test clock.
    private val dao = MessageTimestampStore { now }
    private val beacons = Monitor<Beacon, EventPayload>()
    private val geofences = Monitor<GeofenceWithConfig, GeofenceEventPayload>()
    private val stateScheduler = ProximityServiceStateUpdateSchedulerImpl(app, repository, TimeSource { now })
    private val triggered = mutableListOf<String>()
    private val locationEvents = CallbackList<Location>()
    // Passive listeners go into the same list as normal ones, so one emit on locationEvents
    // reaches both.
    private val locations = object : LocationStream, ListenerRegistry<Location> by locationEvents {
        override fun addPassiveListener(callback: (Location) -> Unit) = addListener(callback)
    }
    private val dataInvalid = CallbackList<Unit>()
    // The trailing arguments are the foreground flag, the clock, a trigger sink that records ids
    // and trigger times, and a predicate that always answers true.
    private val controller = MessageTriggerController(
        scope, repository, dao, dataInvalid, repository.messageFlow, repository.errorFlow,
        UpdateLocalMessagesScheduler(app), ProximityServiceStateUpdater(repository, beacons, geofences) { now },
        stateScheduler, beacons, geofences, locations, { foreground }, { now },
        { messages -> triggered += messages.map { it.id }; dao.recordTriggerTimes(messages) }, { true }
    )
    private val region = Region("r", "u", 1, 2)

    // Loops because joined children can launch new ones; it stops only when no child is active.
    private fun settle() = runBlocking {
        while (job.children.any { it.isActive }) job.children.toList().forEach { it.join() }
    }

    // With no items, the previous answer stays, so errors set beforehand are what gets fetched. A
    // failing fetch yields null instead of throwing.
    private fun fetch(vararg items: MessageResponseDataItem) = runBlocking {
        answer = if (items.isEmpty()) answer else Value(MessagesResponse(items.toList()))
        runCatching { repository.forceRemoteGetMessages() }.also { settle() }.getOrNull()
    }

    /** Takes the ids triggered since the last call. */
    private fun takeTriggered(event: () -> Unit): Set<String> {
        event(); settle()
        return triggered.toSet().also { triggered.clear() }
    }

    // singleOrNull gives the time of the one alarm whose PendingIntent targets the receiver, or
    // null if there is none.
    private fun alarmAt(receiver: Class<*>) = alarms.scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.component?.className == receiver.name
    }?.triggerAtTime

    @Test
    fun rangedBeaconTriggersEnterMessagesInReachAndRegionExitTriggersExit() {
        controller.start()
        // The trigger distances are 5 for near, none for any, and 0 for zero; out fires on
        // leaving.
        fetch(item("near", "entering", ""","trigger_distance_in_meters":5"""), item("any", "entering"),
            item("zero", "entering", ""","trigger_distance_in_meters":0"""), item("out", "leaving"))
        fun range(accuracy: Float?) = takeTriggered {
            beacons.events.emit(RangeEventPayload(Beacon.create("u", 1, 2, accuracy = accuracy), region))
        }
        // At 7 m, near's 5 m limit excludes it, while no limit and a 0 limit both fire. At 3.2 m
        // near fires too. A null accuracy fires none, not even the unlimited ones.
        assertEquals(setOf("any", "zero"), range(7f))
        assertEquals(setOf("near", "any", "zero"), range(3.2f))
        assertEquals(emptySet<String>(), range(null))
        fun monitor(type: MonitorEventPayload.EventType) = takeTriggered {
            beacons.events.emit(MonitorEventPayload(region, type))
        }
        // Region entry fires nothing, because entering messages come from ranging; exit fires the
        // leaving message.
        assertEquals(emptySet<String>(), monitor(MonitorEventPayload.EventType.INSIDE))
        assertEquals(setOf("out"), monitor(MonitorEventPayload.EventType.OUTSIDE))
    }

    @Test
    fun geofenceEventTriggersMessagesOfItsTypeUnlessForegroundOnlyOrRecent() {
        controller.start()
        fetch(item("in", "entering", ""","minimum_recurring_seconds":60"""),
            item("fg", "entering", ""","foreground_only":true"""), item("out", "leaving"))
        fun event(type: GeofenceEventType) = takeTriggered { geofences.events.emit(GeofenceEventPayload("g", type)) }
        // At 1000 in fires; fg is held back because the app is in the background.
        assertEquals(setOf("in"), event(GeofenceEventType.ENTER))
        now += 59
        // At 1059, 59 s after in's trigger, the 60 s minimum blocks it. At 1060 it fires again,
        // and the foreground flag lets fg fire as well.
        assertEquals(emptySet<String>(), event(GeofenceEventType.ENTER))
        now += 1
        foreground = true
        assertEquals(setOf("in", "fg"), event(GeofenceEventType.ENTER))
        assertEquals(setOf("out"), event(GeofenceEventType.EXIT))
        // DWELL matches neither the entering nor the leaving messages.
        assertEquals(emptySet<String>(), event(GeofenceEventType.DWELL))
    }

    @Test
    fun newMessagesRestartAndUpdateWhileFetchErrorsStopOrRetry() {
        controller.start()
        // Both messages are stamped at 1000. The stop is followed by a fetch of new messages,
        // which is expected to set the monitors again.
        dao.recordTriggerTimes(fetch(item("old", "entering"), item("kept", "leaving"))!!)
        controller.stop()
        val (kept) = fetch(item("kept", "leaving"), item("later", "entering", at("start_at", 1200)))!!.toList()
        assertEquals(listOf(Beacon("u", 1, 2, 0.0, 0.0)), beacons.set)
        // The geofence is configured for EXIT, matching kept's leaving trigger; later does not
        // start until 1200.
        assertEquals(listOf(GeofenceWithConfig(Geofence("g", 0.0, 0.0, 50f), GeofenceTransition.EXIT, null)), geofences.set)
        // kept's trigger time survives the refetch; old, missing from the new answer, has none.
        assertEquals(1000L, dao.getLastTriggerTimestampSeconds(kept))
        assertNull(dao.getLastTriggerTimestampSeconds(kept.copy(id = "old")))
        // The update alarm is at 1000 + 14400 = 15400 s, and the state alarm is at later's start,
        // 1200 s.
        assertEquals(15400_000L, alarmAt(UpdateLocalMessagesBroadcastReceiver::class.java))
        assertEquals(1200_000L, alarmAt(ProximityServiceStateUpdateBroadcastReceiver::class.java))
        assertEquals(setOf("kept"), takeTriggered { geofences.events.emit(GeofenceEventPayload("g", GeofenceEventType.EXIT)) })

        answer = ErrorResult(503, "busy")
        fetch()
        // After a 503 the retry alarm is at 4600 s, that is 1000 + 3600, and the monitors keep
        // their items.
        assertEquals(4600_000L, alarmAt(UpdateLocalMessagesBroadcastReceiver::class.java))
        // A location change updates the monitors from the stored messages and keeps the retry.
        beacons.set = null
        locationEvents.emit(Location("gps")); settle()
        assertEquals(listOf(Beacon("u", 1, 2, 0.0, 0.0)), beacons.set)
        assertEquals(4600_000L, alarmAt(UpdateLocalMessagesBroadcastReceiver::class.java))
        // A 404 stops both monitors, removes every alarm, and leaves events with nothing to
        // trigger.
        answer = ErrorResult(404, "gone")
        fetch()
        assertNull(beacons.set)
        assertNull(geofences.set)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        assertEquals(emptySet<String>(), takeTriggered { geofences.events.emit(GeofenceEventPayload("g", GeofenceEventType.EXIT)) })
        // Invalid data no longer reaches the stopped controller, so nothing is fetched to restart it.
        answer = Value(MessagesResponse(listOf(item("kept", "leaving"))))
        dataInvalid.emit(Unit); settle()
        assertNull(beacons.set)
    }

    @Test
    fun stateAlarmIsSetAtTheNextStartOrStopAndClearedWhenNoneIsAhead() {
        // Fetches the given items, schedules, and returns the state alarm time or null.
        fun next(vararg items: MessageResponseDataItem): Long? {
            fetch(*items)
            runBlocking { stateScheduler.schedule() }
            return alarmAt(ProximityServiceStateUpdateBroadcastReceiver::class.java)
        }
        // With start 1200 and end 1200 the alarm is at 1200. With end 1100 the earlier end wins. A
        // start already past at 1000 leaves the end, 1200.
        assertEquals(1200_000L, next(item("a", "entering", at("start_at", 1200)), item("b", "entering", at("end_at", 1200))))
        assertEquals(1100_000L, next(item("a", "entering", at("start_at", 1200)), item("b", "entering", at("end_at", 1100))))
        assertEquals(1200_000L, next(item("a", "entering", at("start_at", 1000) + at("end_at", 1200))))
        now = 1200
        // At now 1200 both bounds are at or behind now, so no alarm remains.
        assertNull(next(item("a", "entering", at("start_at", 1000) + at("end_at", 1200))))
    }
}
