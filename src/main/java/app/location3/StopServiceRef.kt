package app.location3

class StopServiceRef(private val receiver: PlatformLocationStream) : () -> Unit {
    override fun invoke() {
        // Unregisters this stream; does nothing when LocationManager is unavailable.
        receiver.locationManager?.removeUpdates(receiver)
    }
}
