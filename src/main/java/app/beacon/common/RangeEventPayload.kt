/*
 * Carries one beacon together with the region of a ranging event.
 */
package app.beacon.common

data class RangeEventPayload(val beacon: Beacon, val region: Region) : EventPayload()
