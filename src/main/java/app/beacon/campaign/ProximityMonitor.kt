package app.beacon.campaign

import app.listener.ListenerRegistry

/**
 * Interface for updating and managing proximity items
 * and entering / exiting regions
 */
interface ProximityMonitor<ProximityItemType, EventPayloadType> {

    /**
     * Sets the proximity items for the monitor.
     *
     * @param items set of items to monitor
     */
    fun setItems(items: Collection<ProximityItemType>)

    /**
     * Returns a listener that can be used to track if items enter or exit regions
     *
     * @return listener that can be used to track if items enter or exit regions
     */
    fun events(): ListenerRegistry<EventPayloadType>

    /**
     * Suspend until next proximity service state update
     */
    suspend fun awaitUpdate()

    /**
     * Stops the proximity service
     */
    fun stop()
}
