/*
 * Narrows a ProximityMonitor so that its event stream is exposed as a Publisher of the payload
 * type.
 */
package app.beacon.campaign

import app.listener.Publisher

interface ObservableProximityService<ProximityItemType, EventPayloadType>
    : ProximityMonitor<ProximityItemType, EventPayloadType> {
    /**
     * Events about detected proximity items.
     */
    override fun events(): Publisher<EventPayloadType>
}
