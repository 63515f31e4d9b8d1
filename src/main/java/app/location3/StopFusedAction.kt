package app.location3

class StopFusedAction(private val receiver: FusedLocationStream) : () -> Unit {
    override fun invoke() {
        // Removes updates only while a request is registered; repeated stops do nothing.
        if (receiver.isRequesting.compareAndSet(true, false)) {
            receiver.client.value.removeLocationUpdates(receiver)
        }
    }
}
