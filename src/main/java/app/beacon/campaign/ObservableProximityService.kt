package app.beacon.campaign

/**
 * Adds an event stream to the ProximityMonitor operations.
 */
interface ObservableProximityService<ProximityItemType, EventPayloadType>
    : ProximityMonitor<ProximityItemType, EventPayloadType> {
    /**
     * Events about detected proximity items.
     */
    fun events(): i.a.k.d_2<EventPayloadType>
}
