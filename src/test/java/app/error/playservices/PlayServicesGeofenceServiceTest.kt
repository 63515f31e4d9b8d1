/*
 * Tests the Play services geofence service. The private request builder is called by reflection.
 * setItems and stop are driven while infoLogger is swapped to count failed registrations.
 * Broadcasts shaped like Play services' are sent to GeofenceBroadcastReceiver, and the events the
 * service emits are checked. Dependencies are reset before each test. service is a getter, so each
 * use reads the current graph's instance.
 */
package app.error.playservices

import com.welbemex.beacon.resetDependencies
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import app.beacon.infoLogger
import app.dependencies.ComponentProvider
import app.geofence.model.Geofence
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceEventPayload.GeofenceEventType
import app.geofence.model.GeofenceWithConfig
import app.geofence.model.GeofenceWithConfig.GeofenceTransition
import com.google.android.gms.internal.location.zzbh
import com.google.android.gms.location.GeofencingRequest
import com.welbemex.beacon.playservicesgeofence.GeofenceBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.gms.location.Geofence as PlayGeofence

@RunWith(RobolectricTestRunner::class)
class PlayServicesGeofenceServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service get() = ComponentProvider.getOrCreate(app).geofenceProximityService
    /**
     * Whole seconds, since ends are given in seconds; now + 600 later becomes about 600000 ms of
     * expiry.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * All geofences share one circle, so only id, transition and end vary between configs.
     */
    private fun config(id: String, type: GeofenceTransition, end: Long?) = GeofenceWithConfig(Geofence(id, 52.5, 13.4, 100f), type, end)

    @Before
    fun setUp() = resetDependencies()

    @Test
    fun requestHasOneRegionPerGeofenceWithOredTransitionsAndLatestEnd() {
        // Two configs for g1 (ENTER ending at now+100, EXIT ending at now+600) and one for g2
        // whose end is already past.
        val request = PlayServicesGeofenceService::class.java
            .getDeclaredMethod("buildGeofencingRequest", Collection::class.java)
            .apply { isAccessible = true }
            .invoke(service, listOf(config("g1", GeofenceTransition.ENTER, now + 100),
                config("g1", GeofenceTransition.EXIT, now + 600), config("g2", GeofenceTransition.ENTER, now - 5)))
            as GeofencingRequest

        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, request.initialTrigger)
        val (first, second) = request.geofences.map { it.toString() }
        // The two g1 configs merge into one region whose transitions 3 are ENTER and EXIT
        // combined.
        assertTrue(first, first.contains("id:g1 transitions:3 "))
        // The toString ends with an elapsed-realtime deadline. Subtracting the current elapsed
        // time leaves the remaining lifetime, taken from g1's later end, now+600.
        val expiry = Regex("@(\\d+)]").find(first)!!.groupValues[1].toLong() - SystemClock.elapsedRealtime()
        assertTrue("$expiry", expiry in 599_000..600_000)
        // An end in the past never expires.
        assertTrue(second, second.contains("id:g2 transitions:1 ") && second.endsWith("@-1]"))
    }

    @Test
    fun anUnchangedSetIsRegisteredAgainAfterAFailureOrAStop() {
        // Play services is absent here, so each registration ends in a logged failure.
        var added = 0
        val logger = infoLogger
        infoLogger = { _, message, _ -> if (message.startsWith("Error adding geofences")) added++ }
        val items = listOf(config("g1", GeofenceTransition.ENTER, null))
        // The steps are: set, set the same items again, stop, then set again. Counts of 1, 2, 2, 3
        // show that an unchanged set is registered again after a failure, that stop registers
        // nothing, and that a set after stop registers again.
        val counts = listOf(1, 2, 2, 3).mapIndexed { step, count ->
            if (step == 2) service.stop() else service.setItems(items)
            // Idles at least 30 times so that an extra registration would be counted, then keeps
            // idling in 10 ms steps until the expected count arrives, up to 500 passes.
            repeat(500) { if (it < 30 || added < count) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
            added
        }
        // Restores the global logger so other tests see the original.
        infoLogger = logger
        assertEquals(listOf(1, 2, 2, 3), counts)
    }

    /**
     * Builds a Play geofence and returns its parcel bytes, the form the geofence list extra
     * carries. The parcel is recycled after marshalling.
     */
    private fun marshalled(id: String) = Parcel.obtain().run {
        (PlayGeofence.Builder().setRequestId(id).setCircularRegion(1.0, 2.0, 30f)
            .setTransitionTypes(PlayGeofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(-1).build() as zzbh)
            .writeToParcel(this, 0)
        marshall().also { recycle() }
    }

    @Test
    fun transitionBecomesOneEventPerTriggeringGeofenceAndAnErrorOnlyLogs() {
        val events = mutableListOf<GeofenceEventPayload>()
        service.events().addListener { events += it }
        val transition = "com.google.android.location.intent.extra.transition"
        // Both broadcasts carry g1 and g2, but only two events arrive, so only one broadcast
        // yields events while the one with an error code only logs.
        for (error in listOf(-1, 1000)) {
            // As Play services sends it: the transition and the triggering geofences' parcels.
            app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java)
                .putExtra("gms_error_code", error).putExtra(transition, PlayGeofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(marshalled("g1"), marshalled("g2"))))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(GeofenceEventPayload("g1", GeofenceEventType.EXIT), GeofenceEventPayload("g2", GeofenceEventType.EXIT)), events)
    }
}
