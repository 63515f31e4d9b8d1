package app.location

import android.content.Context
import app.listener.SelfRemovingListener
import app.location3.LocationStreamSelector
import com.google.android.gms.location.LocationListener

/**
 * The client app.location2's awaitLocation asks for a single location.
 */
internal fun locationClient() = LocationClient

internal object LocationClient {
    /**
     * Starts a location stream for the context; its first location goes to [listener], and the
     * stream stops when that listener removes itself.
     */
    fun requestLocation(context: Context, listener: LocationListener) {
        val stream = LocationStreamSelector(context)
        stream.addListener(SelfRemovingListener(listener::onLocationChanged, stream))
    }
}
