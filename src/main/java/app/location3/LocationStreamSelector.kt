/*
 * Picks one location stream implementation at construction and forwards every call to it. It uses
 * the fused stream when Play Services reports SUCCESS, and the platform LocationManager stream
 * otherwise.
 */
package app.location3

import android.content.Context
import android.location.Location
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class LocationStreamSelector: LocationStream {

    private val delegate: LocationStream

    constructor(context: Context, config: LocationStream.Config = DEFAULT_CONFIG) {
        // The availability check runs only once, so a later change in Play Services availability
        // does not switch the delegate.
        delegate = if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            FusedLocationStream(context, config)
        } else {
            PlatformLocationStream(context, config)
        }
    }

    override fun addListener(callback: (Location) -> Unit) = delegate.addListener(callback)

    override fun addPassiveListener(callback: (Location) -> Unit) = delegate.addPassiveListener(callback)

    override fun removeListener(callback: (Location) -> Unit) = delegate.removeListener(callback)

    companion object {
        // A 60000 ms interval, a 10000 ms fastest interval and a 500 meter minimum distance.
        val DEFAULT_CONFIG = LocationStream.Config(60000, 10000, 500f)
    }
}
