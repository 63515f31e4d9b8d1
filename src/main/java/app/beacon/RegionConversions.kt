package app.beacon

import app.beacon.common.Region
import org.altbeacon.beacon.Identifier

/**
 * The AltBeacon region for this region: its unique id is the region id, and a null major or minor
 * id matches any value.
 */
fun Region.toBeaconRegion() = org.altbeacon.beacon.Region(
    id,
    Identifier.parse(beaconUuid),
    beaconMajorId?.let { Identifier.fromInt(it) },
    beaconMinorId?.let { Identifier.fromInt(it) },
)

/**
 * The app's region for an AltBeacon region, the reverse of [toBeaconRegion].
 */
fun org.altbeacon.beacon.Region.toRegion() = Region(uniqueId, id1.toString(), id2?.toInt(), id3?.toInt())
