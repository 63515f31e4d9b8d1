package app.location3

import android.os.Looper

class StartFusedAction(private val receiver: FusedLocationStream) : () -> Unit {
    override fun invoke() {
        // The flag prevents a second registration; StopFusedAction clears it so updates can start
        // again.
        if (receiver.isRequesting.compareAndSet(false, true)) {
            receiver.client.value.requestLocationUpdates(
                receiver.locationRequest.value,
                receiver,
                Looper.getMainLooper()
            )
        }
    }
}
