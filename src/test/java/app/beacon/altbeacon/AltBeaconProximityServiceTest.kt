/*
 * Robolectric tests of the AltBeacon-backed proximity service from ComponentProvider. setItems
 * turns app beacons into monitored regions on the BeaconManager. Monitor and range broadcasts sent
 * through LocalBroadcastManager come back as app event payloads. setUp clears the library and app
 * singletons by reflection and registers a Messenger as the bound BeaconService, so the manager
 * can bind without a scanner. Binding and region changes complete asynchronously, so tests poll
 * with waitUntil, which drives the main looper between checks.
 */
package app.beacon.altbeacon

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.beacon.common.Beacon
import app.beacon.common.EventPayload
import app.beacon.common.MonitorEventPayload
import app.beacon.common.RangeEventPayload
import app.beacon.common.Region as AppRegion
import app.dependencies.ComponentProvider
import app.listener.CallbackList
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.altbeacon.beacon.service.MonitoringData
import org.altbeacon.beacon.service.MonitoringStatus
import org.altbeacon.beacon.service.RangingData
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.altbeacon.beacon.Beacon as Sighting

@RunWith(RobolectricTestRunner::class)
class AltBeaconProximityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"
    /**
     * A getter rather than a stored value, so each access sees the instance created after setUp
     * cleared the singleton.
     */
    private val manager get() = BeaconManager.getInstanceForApplication(app)
    /**
     * Also a getter, re-read after the reset so it belongs to this test's ComponentProvider.
     */
    private val service get() = ComponentProvider.getOrCreate(app).observableService()

    @Before
    fun setUp() {
        // Singletons outlive a test's application: each test starts with new ones.
        listOf(ComponentProvider::class.java to "instance", BeaconManager::class.java to "sInstance",
            MonitoringStatus::class.java to "sInstance", LocalBroadcastManager::class.java to "mInstance").forEach { (type, field) ->
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The BLE scanner host: a bound beacon service that takes the manager's messages.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BeaconService::class.java), Messenger(Handler(Looper.getMainLooper())).binder)
    }

    /**
     * Polls up to 500 times, running pending main-looper work and sleeping 10 ms each round, which
     * is roughly five seconds before the test fails.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Unique ids of the monitored regions, compared as a set so that order does not matter.
     */
    private fun ids() = manager.monitoredRegions.map { it.uniqueId }.toSet()
    /**
     * Builds the library region whose id has the form uuid-major-minor with major 1, as the
     * service names regions.
     */
    private fun region(minor: Int) = Region("$uuid-1-$minor", Identifier.parse(uuid), Identifier.fromInt(1), Identifier.fromInt(minor))
    /**
     * Delivers synchronously an intent whose action is the library's prefix plus the given name,
     * with the data bundle under the given extra key.
     */
    private fun send(action: String, extra: String, data: Bundle) = LocalBroadcastManager.getInstance(app)
        .sendBroadcastSync(Intent("org.altbeacon.beacon.$action").putExtra(extra, data))

    @Test
    fun setItemsMonitorsTheDifferenceAndRangesWhileInside() {
        service.setItems(listOf(Beacon.create(uuid, 1, 1), Beacon.create(uuid, 1, 2)))
        waitUntil { manager.isAnyConsumerBound && ids() == setOf("$uuid-1-1", "$uuid-1-2") }
        // The second list shares minor 2 with the first, so minor 1 is expected to go, minor 3 to
        // be added and minor 2 to stay.
        service.setItems(listOf(Beacon.create(uuid, 1, 2), Beacon.create(uuid, 1, 3)))
        waitUntil { ids() == setOf("$uuid-1-2", "$uuid-1-3") }

        // Entering region 2 ranges exactly that region, and leaving it stops ranging again.
        send("monitor_notification", "monitoringData", MonitoringData(true, region(2)).toBundle())
        assertEquals(listOf(region(2)), manager.rangedRegions.toList())
        send("monitor_notification", "monitoringData", MonitoringData(false, region(2)).toBundle())
        assertEquals(0, manager.rangedRegions.size)

        // An empty list clears monitoring and unbinds the consumer; the next non-empty list binds
        // again.
        service.setItems(emptyList())
        waitUntil { ids().isEmpty() && !manager.isAnyConsumerBound }
        service.setItems(listOf(Beacon.create(uuid, 1, 4)))
        waitUntil { manager.isAnyConsumerBound && ids() == setOf("$uuid-1-4") }
        // The stop removed the forwarder of the first connect, so one is left.
        assertEquals(1, (service.events() as CallbackList<*>).listenerView.size)
    }

    @Test
    fun broadcastsBecomePayloadsNearestBeaconFirst() {
        val events = mutableListOf<EventPayload>()
        service.events().addListener { events += it }
        service.setItems(listOf(Beacon.create(uuid, 1, 1)))
        waitUntil { manager.isAnyConsumerBound }
        // Distances are the RSSI values here; a negative one means unknown.
        Sighting.setDistanceCalculator { _, rssi -> rssi }
        // Minor 0 is a beacon's own value, not a missing one.
        val sightings = listOf(0 to 4, 8 to 2, 9 to -1).map { (minor, rssi) ->
            Sighting.Builder().setId1(uuid).setId2("1").setId3("$minor").setRssi(rssi).build()
        }

        // The OUTSIDE monitor event is sent first, so it must be events[0] before any range
        // payloads.
        send("monitor_notification", "monitoringData", MonitoringData(false, region(1)).toBundle())
        send("range_notification", "rangingData", RangingData(sightings, region(1)).toBundle())

        val appRegion = AppRegion("$uuid-1-1", uuid, 1, 1)
        assertEquals(MonitorEventPayload(appRegion, MonitorEventPayload.EventType.OUTSIDE), events[0])
        val ranged = events.drop(1).map { it as RangeEventPayload }
        // The expected order is minor 9 first (unknown distance), then 8 at 2 before 0 at 4. The
        // negative distance comes through as a null accuracy.
        assertEquals(listOf(9, 8, 0), ranged.map { it.beacon.minorIdentifier })
        assertEquals(listOf(null, 2f, 4f), ranged.map { it.beacon.accuracy })
    }
}
