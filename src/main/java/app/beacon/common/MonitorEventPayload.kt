/*
 * Pairs a region with whether the event is INSIDE or OUTSIDE it.
 */
package app.beacon.common

data class MonitorEventPayload(val region: Region, val eventType: EventType) : EventPayload() {
    enum class EventType {
        INSIDE,
        OUTSIDE
    }
}
