/*
 * Delivers locations from the Android LocationManager to subscribers of a SubscriptionTracker,
 * mirroring the fused stream. The tracker's hooks run StartServiceRef and StopServiceRef. These
 * pick a provider, register this object as the LocationListener, and use isRequesting so that only
 * one registration is made at a time.
 */
package app.location3

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat
import app.listener.SubscriptionTracker
import java.util.concurrent.atomic.AtomicBoolean

class PlatformLocationStream(context: Context, val config: LocationStream.Config) : LocationStream, LocationListener {

    private val appContext = context.applicationContext

    private val locationChannel = SubscriptionTracker<Location>()

    private val isActive = AtomicBoolean(true)
    val isRequesting = AtomicBoolean(false)

    init {
        locationChannel.onActive = StartServiceRef(this)

        locationChannel.onInactive = StopServiceRef(this)
    }

    override fun addListener(callback: (Location) -> Unit) = locationChannel.addListener(callback)

    override fun addPassiveListener(callback: (Location) -> Unit) = locationChannel.track(callback)

    override fun removeListener(callback: (Location) -> Unit) = locationChannel.removeListener(callback)

    /**
     * Looked up on every access. It can be null, and callers then skip requesting or removing
     * updates.
     */
    val locationManager: LocationManager?
        get() = ContextCompat.getSystemService(appContext, LocationManager::class.java)

    override fun onLocationChanged(location: Location) {
        locationChannel.emit(location)
    }
}
