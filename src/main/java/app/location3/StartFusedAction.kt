/*
 * Starts fused updates on the main looper; compareAndSet ensures only one request is made while
 * isRequesting stays true.
 */
package app.location3

import android.os.Looper

class StartFusedAction(private val stream: FusedLocationStream) : () -> Unit {
    override fun invoke() {
        if (stream.isRequesting.compareAndSet(false, true)) {
            stream.client.value.requestLocationUpdates(
                stream.locationRequest.value,
                stream,
                Looper.getMainLooper()
            )
        }
    }
}
