package app.beacon.altbeacon

import app.beacon.common.EventPayload

/**
 * Adapts the service to a plain function, so each event is passed on unchanged. Forwarders of one
 * service are equal, so stop() removes the one a service connect added.
 */
internal data class MonitorEventForwarder(
    private val service: AltBeaconProximityService
) : (EventPayload) -> Unit {
    override fun invoke(event: EventPayload) {
        service.onMonitorEvent(event)
    }
}
