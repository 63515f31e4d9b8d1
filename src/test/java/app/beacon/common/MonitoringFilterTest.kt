/*
 * Robolectric tests of the filters that cap how many beacons and geofences are monitored. They
 * rank items by distance from a location each filter gets through its lambda.
 */
package app.beacon.common

import android.location.Location
import app.geofence.model.Geofence
import app.geofence.model.GeofenceMonitoringFilter
import app.geofence.model.GeofenceWithConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonitoringFilterTest {
    /**
     * A fresh Location has latitude and longitude 0, so distances are measured from that point.
     */
    private val here = Location("test")

    @Test
    fun beaconFilterKeepsTheFiftyNearestAndAsksForTheLocationOnlyBeyondFifty() {
        // The latitude is (52 - minor) × 0.001°, so minor 51 is nearest at 0.001° and minor 1
        // farthest at 0.051°.
        val beacons = (1..51).map { Beacon.create("u", 1, it, latitude = (52 - it) * 0.001) }
        val fifty = beacons.take(50)
        // With exactly fifty beacons the lambda would throw, so passing shows the location is
        // never asked for.
        assertEquals(fifty, runBlocking { BeaconMonitoringFilter { error("unused") }.getFilteredBeacons(fifty) })
        val kept = runBlocking { BeaconMonitoringFilter { here }.getFilteredBeacons(beacons) }
        // Of 51, farthest minor 1 is dropped and the rest come nearest first, 51 down to 2.
        assertEquals((51 downTo 2).toList(), kept.map { it.minorIdentifier })
    }

    @Test
    fun geofenceFilterKeepsTheHundredWhoseEdgesAreNearest() {
        fun fence(id: Int, latitude: Double, radius: Float) =
            GeofenceWithConfig(Geofence("$id", latitude, 0.0, radius), GeofenceWithConfig.GeofenceTransition.ENTER, null)
        // About 555 m away with radius 500 beats 111 m away with radius 0.
        val far = fence(0, 0.005, 500f)
        // The far fence's edge is about 55 m away, against about 111 m for each near fence. far
        // comes first, and the 99 near fences that tie keep their input order.
        val near = (1..100).map { fence(it, 0.001, 0f) }
        val kept = runBlocking { GeofenceMonitoringFilter { here }.getFilteredGeofences(near + far) }
        assertEquals(listOf(far) + near.take(99), kept)
    }
}
