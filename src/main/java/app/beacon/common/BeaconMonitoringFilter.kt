/*
 * Caps a beacon set at 50 by keeping the ones nearest the current location, which is fetched only
 * when the cap is exceeded.
 */
package app.beacon.common

import android.location.Location
import app.beacon.compareDistances
import app.extensions.ExtensionsKt.distanceMeters

class BeaconMonitoringFilter(
    val getCurrentLocation: suspend () -> Location,
) {

    // Beyond 50 beacons, only the 50 nearest to the current location are kept.
    suspend fun getFilteredBeacons(beacons: Collection<Beacon>): Collection<Beacon> {
        if (beacons.size <= 50)
            return beacons

        val currentLocation = this.getCurrentLocation()
        // Orders beacons by compareDistances on each one's meters from currentLocation, then keeps
        // the first 50, so an input of 51 beacons loses one.
        return beacons.sortedWith(DistanceComparator(currentLocation)).take(50)
    }

    private class DistanceComparator(private val location: Location) : Comparator<Beacon> {
        override fun compare(first: Beacon?, second: Beacon?) =
            compareDistances(
                distanceMeters(location, first!!.latitude, first.longitude),
                distanceMeters(location, second!!.latitude, second.longitude)
            )
    }
}
