/*
 * Starts platform updates on the main looper, preferring the GPS provider and falling back to the
 * network provider.
 */
package app.location3

import android.location.LocationManager
import android.os.Looper

class StartServiceRef(private val stream: PlatformLocationStream) : () -> Unit {
    override fun invoke() {
        val providers = stream.locationManager?.allProviders ?: emptyList()

        val provider = if (providers.contains(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            LocationManager.NETWORK_PROVIDER
        } else {
            null
        }

        // With neither provider, or no LocationManager, nothing is requested and isRequesting
        // stays false, so a later start can retry. intervalMillis serves as the minimum time
        // between updates.
        if (provider != null && stream.isRequesting.compareAndSet(false, true)) {
            stream.locationManager?.requestLocationUpdates(
                provider,
                stream.config.intervalMillis,
                stream.config.minimumDistance,
                stream,
                Looper.getMainLooper())
        }
    }
}
