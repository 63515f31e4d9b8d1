/*
 * Holds shared polling helpers, plus tests that start the app's services and alarm receivers under
 * Robolectric against a MockWebServer. serveMessage stores a session pointing at the server and
 * queues one message on geofence g. The services then fetch messages, monitor geofences, post
 * notifications and record triggered messages. resetDependencies clears ComponentProvider's static
 * instance through reflection before each test. A registered PROVIDERS_CHANGED receiver and
 * campaignManagerListens show that monitoring is running.
 */
package com.welbemex.beacon

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dependencies.ComponentProvider
import app.extensions.config.AppConfig
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceEventPayload.GeofenceEventType
import app.listener.CallbackList
import com.welbemex.beacon.taskscheduling.ProximityServiceStateUpdateBroadcastReceiver
import com.welbemex.beacon.taskscheduling.UpdateLocalMessagesBroadcastReceiver
import edu.psu.pennstatego.R
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import welbemex.kurogo.application.KurogoApplication

/** Runs the main looper until [condition] holds; ten seconds at most. */
fun await(condition: () -> Boolean) {
    // The deadline is checked before each retry, so a condition that is already true returns
    // without running the looper.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs tasks posted to the paused main looper, so callbacks from background work reach the
        // main thread between polls.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Waits for a dialog showing [message] and gives it. */
fun awaitDialog(message: String): AlertDialog {
    // Picks the newest shown dialog whose android.R.id.message text equals message; it is looked
    // up again after the wait because the first result isn't kept.
    fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<TextView>(android.R.id.message)?.text == message }
    await { shown() != null }
    return shown() as AlertDialog
}

/** Takes the next request, which must be the messages request. */
fun MockWebServer.assertMessagesFetched() = assertTrue(takeRequest(10, SECONDS)!!.path!!.endsWith("/proximity/messages"))

/** Whether the campaign manager listens to geofence events, as it does while started. */
fun campaignManagerListens() =
    (ComponentProvider.getOrCreate(RuntimeEnvironment.getApplication()).geofenceProximityService.events() as CallbackList).listenerView.isNotEmpty()

/** Forgets the shared dependencies, which outlive a test's application. */
fun resetDependencies() = ComponentProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/** Points the app's session here and serves one message "m1", on geofence "g", from [startAt]. */
fun MockWebServer.serveMessage(startAt: String = "2024-01-01T00:00:00Z") {
    // Written with commit so the session is stored before any service reads it; its messaging_url
    // is this server, so all later requests come here.
    AppConfig.getSharedPreferences("app_config").edit().putString("communicateSessionData",
        """{"app_id":"a","target_type":"m","messaging_url":"${url("").toString().trimEnd('/')}",
           "device_id":"d","token":"k","token_expires":4102444800}""").commit()
    // One JSON:API item: geofence g appears in relationships and again in meta with a Circle
    // geometry of radius 50. Its trigger_when of entering matches the ENTER event the tests emit.
    enqueue(MockResponse().setBody("""
        {"data":[{"id":"m1","type":"proximity_message","attributes":{"start_at":"$startAt","trigger_when":"entering",
        "content":{"title":"Hello"}},"relationships":{"beacons":{"data":[]},"geofences":{"data":[{"id":"g","type":"geofence"}]}},
        "meta":{"beacons":{"data":[]},"geofences":{"data":[{"id":"g","type":"geofence",
        "attributes":{"geometry":{"type":"Circle","coordinates":[0,0],"radius":50}}}]}}}]}"""))
}

/** The services and alarm receivers, joined as the app joins them, against a local server. */
@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The shadow of the system NotificationManager, used to read posted notifications by id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun locationReceiverRegistered() = shadowOf(app).registeredReceivers
        .any { it.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION) }

    @Before
    fun setUp() = resetDependencies()

    @After
    fun shutDown() = server.shutdown()

    @Test
    fun applicationStartsServiceWhichWithoutPermissionAsksThroughNotificationAndStops() {
        // Creating the application has already queued a start of ProximityPluginService; the test
        // then builds that service itself.
        assertEquals(ProximityPluginService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(ProximityPluginService::class.java).create()

        // With no location permission, onCreate posts the permission prompt under this resource
        // id, and the service then asks to be stopped.
        val prompt = notifications.getNotification(R.id.location_permission_notification_id)
        assertEquals(listOf("Proximity needs your location", "Tap to allow location access.", "Proximity needs your location"),
            listOf(prompt.extras.getString(Notification.EXTRA_TITLE), prompt.extras.getString(Notification.EXTRA_TEXT), prompt.tickerText))
        assertEquals(ProximityPluginService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Background location refused for good: the prompt goes, and nothing is monitored.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Only fine location is granted, and background location is marked as not askable again.
        // On the next onCreate the prompt is removed and no monitoring starts.
        ComponentProvider.getOrCreate(app).locationPermissionRepository.pluginPreferences.edit()
            .putBoolean("backgroundCanRequestLocationPermissionAgain", false).commit()
        Robolectric.buildService(ProximityPluginService::class.java).create()
        assertNull(notifications.getNotification(R.id.location_permission_notification_id))
        assertTrue(!locationReceiverRegistered() && !campaignManagerListens())
    }

    @Test
    fun withPermissionServiceMonitorsShowsAndRecordsTriggeredMessagesAndStopsOnDestroy() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        server.serveMessage()
        val service = Robolectric.buildService(ProximityPluginService::class.java).create()
        // With both permissions, onCreate registers the location-provider receiver, and the
        // campaign manager starts listening to geofence events.
        assertTrue(locationReceiverRegistered() && campaignManagerListens())

        // Entering g makes the campaign manager fetch messages, post m1's notification and save m1
        // in the beacon_triggeredMessages preferences.
        ComponentProvider.getOrCreate(app).geofenceProximityService.events().emit(GeofenceEventPayload("g", GeofenceEventType.ENTER))
        server.assertMessagesFetched()
        await { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Hello" } }
        await { AppConfig.getSharedPreferences("beacon_triggeredMessages").contains("m1") }

        // The push action update_proximity_messages schedules a single job, run by
        // UpdateMessagesService.
        KurogoApplication.getApplication().pushNotificationActionsEvent.emit(mapOf("update_proximity_messages" to "1"))
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(UpdateMessagesService::class.java.name, job.service.className)

        // Destroying the service unregisters the receiver and removes the geofence listener.
        service.destroy()
        assertTrue(!locationReceiverRegistered() && !campaignManagerListens())
        // Destroying closed the database; the next use opens it again.
        val messages = GlobalScope.async { ComponentProvider.getOrCreate(app).messageRepository.getMessages() }
        // getMessages runs on GlobalScope and is awaited for at most five seconds; it still
        // returns m1.
        assertEquals(listOf("m1"), runBlocking { withTimeout(5000) { messages.await() } }.map { it.id })
    }

    @Test
    fun updateMessagesServiceFetchesInTheForegroundAndStopsItself() {
        server.serveMessage()
        val service = Robolectric.buildService(UpdateMessagesService::class.java).create().get()

        // The service goes into the foreground with a notification as soon as it is created, then
        // fetches.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        server.assertMessagesFetched()
        // Stopping follows the background fetch, so the stop is polled for.
        await { shadowOf(app).nextStoppedService?.component?.className == UpdateMessagesService::class.java.name }
    }

    @Test
    fun alarmReceiversFetchMessagesThenUpdateMonitorsAndSetTheNextAlarm() {
        // Here start_at is moved ahead, and the alarm awaited below depends on it.
        server.serveMessage(startAt = "2099-01-01T00:00:00Z")
        var fetched = false
        // The listener sets fetched when the fetch started by the receiver delivers messages;
        // onReceive returns before that, hence the await.
        ComponentProvider.getOrCreate(app).messageRepository.messageFlow.addListener { fetched = true }
        UpdateLocalMessagesBroadcastReceiver().onReceive(app, Intent())
        server.assertMessagesFetched()
        await { fetched }

        // This receiver updates the monitors from the stored messages and schedules the next alarm
        // on AlarmManager.
        ProximityServiceStateUpdateBroadcastReceiver().onReceive(app, Intent())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The alarm is set asynchronously, so scheduled alarms are polled until one has exactly
        // this trigger time in milliseconds.
        await { alarms.scheduledAlarms.any { it.triggerAtTime == 4070908800_000L } }
    }
}
