/*
 * Pairs a geofence with the transition it watches and an optional end time.
 */
package app.geofence.model

data class GeofenceWithConfig(
    val geofence: Geofence,
    val eventType: GeofenceTransition,
    val endTimestampSeconds: Long?
) {

    enum class GeofenceTransition { ENTER, EXIT }
}
