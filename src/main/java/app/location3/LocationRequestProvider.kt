/*
 * Builds the fused LocationRequest from the owning stream's config: update interval, fastest
 * interval and smallest displacement in meters, read once when the lazy is evaluated.
 */
package app.location3

import com.google.android.gms.location.LocationRequest

class LocationRequestProvider(private val owner: FusedLocationStream) : () -> LocationRequest {
    override fun invoke(): LocationRequest {
        return LocationRequest().apply {
            interval = owner.config.intervalMillis
            fastestInterval = owner.config.fastestIntervalMillis
            smallestDisplacement = owner.config.minimumDistance
        }
    }
}
