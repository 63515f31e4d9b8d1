package app.beacon.altbeacon

internal class MonitorErrorHandler(private val filter: AltBeaconProximityService) :
    (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        // Any failure only drops the stored subscription. The throwable is neither kept nor
        // rethrown.
        filter.subscription = null
    }
}
