package app.beacon.altbeacon

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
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

@RunWith(RobolectricTestRunner::class)
class AltBeaconProximityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"
    private val manager get() = BeaconManager.getInstanceForApplication(app)

    @Before
    fun setUp() {
        // Singletons outlive a test's application: start each test with new ones.
        listOf(ComponentProvider::class.java to "instance", BeaconManager::class.java to "sInstance",
            MonitoringStatus::class.java to "sInstance").forEach { (type, field) ->
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The BLE scanner host: a bound beacon service that takes the manager's messages.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BeaconService::class.java), Messenger(Handler(Looper.getMainLooper())).binder
        )
    }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun ids(regions: Collection<Region>) = regions.map { it.uniqueId }.toSet()

    private fun region(minor: Int) =
        Region("$uuid-1-$minor", Identifier.parse(uuid), Identifier.fromInt(1), Identifier.fromInt(minor))

    private fun send(action: String, extra: String, data: android.os.Bundle) =
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("org.altbeacon.beacon.$action").putExtra(extra, data))

    @Test
    fun setItemsMonitorsTheDifferenceAndRangesWhileInside() {
        val service = ComponentProvider.getOrCreate(app).observableService()
        service.setItems(listOf(Beacon.create(uuid, 1, 1), Beacon.create(uuid, 1, 2)))
        waitUntil { manager.isAnyConsumerBound && ids(manager.monitoredRegions) == setOf("$uuid-1-1", "$uuid-1-2") }

        service.setItems(listOf(Beacon.create(uuid, 1, 2), Beacon.create(uuid, 1, 3)))
        waitUntil { ids(manager.monitoredRegions) == setOf("$uuid-1-2", "$uuid-1-3") }

        send("monitor_notification", "monitoringData", MonitoringData(true, region(2)).toBundle())
        assertEquals(setOf("$uuid-1-2"), ids(manager.rangedRegions))
        send("monitor_notification", "monitoringData", MonitoringData(false, region(2)).toBundle())
        assertEquals(emptySet<String>(), ids(manager.rangedRegions))

        service.setItems(emptyList())
        waitUntil { manager.monitoredRegions.isEmpty() && !manager.isAnyConsumerBound }
        service.setItems(listOf(Beacon.create(uuid, 1, 4)))
        waitUntil { manager.isAnyConsumerBound && ids(manager.monitoredRegions) == setOf("$uuid-1-4") }
    }

    @Test
    fun broadcastsBecomePayloadsNearestBeaconFirst() {
        val service = ComponentProvider.getOrCreate(app).observableService()
        val events = mutableListOf<EventPayload>()
        service.events().addListener { events += it }
        service.setItems(listOf(Beacon.create(uuid, 1, 1)))
        waitUntil { manager.isAnyConsumerBound }
        // Distances are the RSSI values here; a negative one means unknown.
        org.altbeacon.beacon.Beacon.setDistanceCalculator { _, rssi -> rssi }
        fun sighting(minor: Int, rssi: Int) =
            org.altbeacon.beacon.Beacon.Builder().setId1(uuid).setId2("1").setId3("$minor").setRssi(rssi).build()

        send("monitor_notification", "monitoringData", MonitoringData(false, region(1)).toBundle())
        send("range_notification", "rangingData", RangingData(listOf(sighting(7, 4), sighting(8, 2), sighting(9, -1)), region(1)).toBundle())

        val appRegion = AppRegion("$uuid-1-1", uuid, 1, 1)
        assertEquals(MonitorEventPayload(appRegion, MonitorEventPayload.EventType.OUTSIDE), events[0])
        val ranged = events.drop(1).map { it as RangeEventPayload }
        assertEquals(listOf(9, 8, 7), ranged.map { it.beacon.minorIdentifier })
        assertEquals(listOf(null, 2f, 4f), ranged.map { it.beacon.accuracy })
        assertEquals(setOf(appRegion), ranged.map { it.region }.toSet())
    }
}
