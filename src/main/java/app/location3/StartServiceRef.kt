package app.location3

import android.location.LocationManager
import android.os.Looper

class StartServiceRef(private val receiver: PlatformLocationStream) : () -> Unit {
    override fun invoke() {
        val providers = receiver.locationManager?.allProviders ?: emptyList()

        // GPS is preferred over network; with neither provider present, no request is made.
        val provider = if (providers.contains(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            LocationManager.NETWORK_PROVIDER
        } else {
            null
        }

        // compareAndSet lets only one caller register while isRequesting is true; the flag is set
        // only when a provider was found.
        if (provider != null && receiver.isRequesting.compareAndSet(false, true)) {
            receiver.locationManager?.requestLocationUpdates(
                provider,
                receiver.config.intervalMillis,
                receiver.config.minimumDistance,
                receiver,
                Looper.getMainLooper())
        }
    }
}
