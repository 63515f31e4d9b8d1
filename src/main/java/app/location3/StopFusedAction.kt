/*
 * Removes fused updates only when a request is active, and clears isRequesting.
 */
package app.location3

class StopFusedAction(private val stream: FusedLocationStream) : () -> Unit {
    override fun invoke() {
        if (stream.isRequesting.compareAndSet(true, false)) {
            stream.client.value.removeLocationUpdates(stream)
        }
    }
}
