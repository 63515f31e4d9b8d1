package app.location3

class StopServiceRef(private val stream: PlatformLocationStream) : () -> Unit {
    override fun invoke() {
        // Unregisters this stream; does nothing when LocationManager is unavailable. Clearing the
        // flag lets StartServiceRef request updates again.
        stream.locationManager?.removeUpdates(stream)
        stream.isRequesting.set(false)
    }
}
