/*
 * Delivers locations from the Play Services fused provider to subscribers of a
 * SubscriptionTracker. The tracker's onActive and onInactive hooks start and stop fused updates,
 * with isRequesting guarding against double registration. The client and request are built lazily.
 */
package app.location3

import android.content.Context
import android.location.Location
import app.listener.SubscriptionTracker
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.concurrent.atomic.AtomicBoolean

class FusedLocationStream(context: Context, val config: LocationStream.Config) : LocationCallback(), LocationStream {

    val context = context.applicationContext

    private val locationChannel = SubscriptionTracker<Location>()

    private val isActive = AtomicBoolean(true)
    val isRequesting = AtomicBoolean(false)

    /**
     * Both lazies are first read in StartFusedAction, so no client or request exists until updates
     * are first started.
     */
    val client = lazy(FusedClientProvider(this))
    val locationRequest = lazy(LocationRequestProvider(this))

    init {
        locationChannel.onActive = StartFusedAction(this)

        locationChannel.onInactive = StopFusedAction(this)
    }

    override fun addListener(callback: (Location) -> Unit) = locationChannel.addListener(callback)

    override fun addPassiveListener(callback: (Location) -> Unit) = locationChannel.track(callback)

    override fun removeListener(callback: (Location) -> Unit) = locationChannel.removeListener(callback)

    override fun onLocationResult(result: LocationResult?) {
        // Only the newest location in a batched result is emitted; a null or empty result emits
        // nothing.
        result?.locations?.lastOrNull()?.also { locationChannel.emit(it) }
    }
}
