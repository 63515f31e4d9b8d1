package app.beacon.altbeacon

internal class MonitorErrorHandler(private val service: AltBeaconProximityService) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Completion, normal or failed, only drops the stored scan job, so the next start launches
        // a new one. The throwable is neither kept nor rethrown.
        service.scanJob = null
    }
}
