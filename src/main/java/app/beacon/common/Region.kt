/*
 * Identifies a region by id, beacon UUID and optional major and minor identifiers.
 */
package app.beacon.common

data class Region(
    val id: String,
    val beaconUuid: String,
    val beaconMajorId: Int?,
    val beaconMinorId: Int?
)
