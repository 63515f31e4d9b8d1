/*
 * Names a geofence and whether it was entered, exited or dwelt in.
 */
package app.geofence.model

data class GeofenceEventPayload(
    val geofenceId: String,
    val eventType: GeofenceEventType
) {
    enum class GeofenceEventType { ENTER, EXIT, DWELL }
}
