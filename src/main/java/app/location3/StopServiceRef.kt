package app.location3

class StopServiceRef(private val receiver: PlatformLocationStream) : () -> Unit {
    override fun invoke() {
        // Unregisters this stream; does nothing when LocationManager is unavailable. Clearing the
        // flag lets StartServiceRef request updates again.
        receiver.locationManager?.removeUpdates(receiver)
        receiver.isRequesting.set(false)
    }
}
