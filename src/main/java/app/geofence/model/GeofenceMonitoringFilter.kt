/*
 * Limits the geofences handed on for monitoring to 100, ranking larger sets by their distance from
 * the current location.
 */
package app.geofence.model

import android.location.Location
import app.extensions.ExtensionsKt.distanceMeters

class GeofenceMonitoringFilter(private val getCurrentLocation: suspend () -> Location) {

    suspend fun getFilteredGeofences(geofences: Collection<GeofenceWithConfig>): Collection<GeofenceWithConfig> {
        // A set of 100 or fewer comes back as the same collection, and the location is never
        // fetched.
        if (geofences.size <= 100) return geofences

        // Keep only the 100 geofences whose edges are closest to the current location
        val location = getCurrentLocation()
        return geofences.sortedWith(DistanceComparator(this, location)).take(100)
    }

    private class DistanceComparator(
        private val filter: GeofenceMonitoringFilter,
        private val location: Location
    ) : Comparator<GeofenceWithConfig> {
        override fun compare(first: GeofenceWithConfig, second: GeofenceWithConfig): Int {
            // Edge distance is the centre distance minus the radius, and it is negative inside the
            // fence. For example, a fence 500 m away with radius 200 scores 300, so it sorts after
            // a fence 250 m away with radius 10, which scores 240.
            return compareValues(
                distanceMeters(
                    location,
                    first.geofence.latitude,
                    first.geofence.longitude
                ) - first.geofence.radius,
                distanceMeters(
                    location,
                    second.geofence.latitude,
                    second.geofence.longitude
                ) - second.geofence.radius
            )
        }
    }
}
