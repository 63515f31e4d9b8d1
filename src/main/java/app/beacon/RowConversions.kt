package app.beacon

import app.beacon.common.Beacon
import app.beacon.store.BeaconTable
import app.beacon.store.GeofenceTable
import app.geofence.model.Geofence
import app.message.model.Message

/**
 * Stored beacon row to the model; the identifiers were widened to Long when stored.
 */
fun BeaconTable.toBeacon() = Beacon(
    uuid,
    majorIdentifier?.toInt(),
    minorIdentifier?.toInt(),
    latitude,
    longitude
)

fun GeofenceTable.toGeofence() = Geofence(id, latitude, longitude, radius.toFloat())

/**
 * A row without a trigger type reads as ENTER, the type MessageConverter gives when none is sent.
 */
fun Message.Trigger.TriggerType?.toTriggerType() = this ?: Message.Trigger.TriggerType.ENTER
