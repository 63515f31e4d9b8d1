package com.welbemex.beacon

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.location.LocationManager
import app.beacon.PluginServiceRunner.ServiceState
import app.beacon.ProximityPluginServiceHolder
import app.dependencies.ComponentProvider
import app.extensions.config.AppConfig
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceEventPayload.GeofenceEventType
import app.listener.CallbackList
import com.welbemex.beacon.taskscheduling.ProximityServiceStateUpdateBroadcastReceiver
import com.welbemex.beacon.taskscheduling.UpdateLocalMessagesBroadcastReceiver
import edu.psu.pennstatego.R
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import welbemex.kurogo.application.KurogoApplication

/** Waits up to ten seconds for [condition], which background coroutines make true. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * The services and alarm receivers as the manifest and the shared dependencies join them, against
 * a local server holding one geofence message "m1" that starts at [startAt].
 */
@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun serveMessage(startAt: String = "2024-01-01T00:00:00Z") = server.enqueue(MockResponse().setBody("""
        {"data":[{"id":"m1","type":"proximity_message","attributes":{"start_at":"$startAt","trigger_when":"entering",
         "content":{"title":"Hello"}},"relationships":{"beacons":{"data":[]},"geofences":{"data":[{"id":"g","type":"geofence"}]}},
         "meta":{"beacons":{"data":[]},"geofences":{"data":[{"id":"g","type":"geofence",
         "attributes":{"geometry":{"type":"Circle","coordinates":[0,0],"radius":50}}}]}}}]}"""))

    private fun takePath() = server.takeRequest(10, SECONDS)!!.path!!

    private fun locationReceiverRegistered() = shadowOf(app).registeredReceivers
        .any { it.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION) }

    @Before
    fun setUp() {
        ComponentProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppConfig.getSharedPreferences("app_config").edit().putString("communicateSessionData",
            """{"app_id":"a","target_type":"m","messaging_url":"${server.url("").toString().trimEnd('/')}",
               "device_id":"d","token":"k","token_expires":3600}""").commit()
    }

    @After
    fun shutDown() = server.shutdown()

    @Test
    fun applicationStartsServiceWhichWithoutPermissionAsksThroughNotificationAndStops() {
        assertEquals(ProximityPluginService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(ProximityPluginService::class.java).create()

        assertNotNull(notifications.getNotification(R.id.location_permission_notification_id))
        assertEquals(ProximityPluginService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val holder = ComponentProvider.getOrCreate(app).config as ProximityPluginServiceHolder
        assertEquals(ServiceState.STOPPED, holder.state)
        assertTrue(!locationReceiverRegistered())
    }

    @Test
    fun withPermissionServiceMonitorsShowsAndRecordsTriggeredMessagesAndStopsOnDestroy() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        serveMessage()
        server.enqueue(MockResponse())
        val service = Robolectric.buildService(ProximityPluginService::class.java).create()
        val dependencies = ComponentProvider.getOrCreate(app)
        assertTrue(locationReceiverRegistered())

        dependencies.eventStore.events().emit(GeofenceEventPayload("g", GeofenceEventType.ENTER))
        assertTrue(takePath().endsWith("/proximity/messages"))
        assertTrue(takePath().contains("/proximity/messages/m1/views"))
        await { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Hello" } }
        await { AppConfig.getSharedPreferences("beacon_triggeredMessages").contains("m1") }

        // A push status map asking for a message update schedules UpdateMessagesService.
        KurogoApplication.getApplication().pushNotificationActionsEvent.emit(mapOf("update_proximity_messages" to "1"))
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(UpdateMessagesService::class.java.name, job.service.className)

        service.destroy()
        assertTrue(!locationReceiverRegistered())
        assertTrue((dependencies.eventStore.events() as CallbackList).listenerView.isEmpty())
    }

    @Test
    fun updateMessagesServiceFetchesInTheForegroundAndStopsItself() {
        serveMessage()
        val service = Robolectric.buildService(UpdateMessagesService::class.java).create().get()

        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(takePath().endsWith("/proximity/messages"))
        await { shadowOf(app).nextStoppedService?.component?.className == UpdateMessagesService::class.java.name }
    }

    @Test
    fun alarmReceiversFetchMessagesThenUpdateMonitorsAndSetTheNextAlarm() {
        serveMessage(startAt = "2099-01-01T00:00:00Z")
        var fetched = false
        ComponentProvider.getOrCreate(app).messageRepository.messageFlow.addListener { fetched = true }
        UpdateLocalMessagesBroadcastReceiver().onReceive(app, Intent())
        assertTrue(takePath().endsWith("/proximity/messages"))
        await { fetched }

        ProximityServiceStateUpdateBroadcastReceiver().onReceive(app, Intent())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        await { alarms.scheduledAlarms.any { it.triggerAtTime == 4070908800_000L } }
    }
}
