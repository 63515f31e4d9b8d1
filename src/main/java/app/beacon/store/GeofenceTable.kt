/*
 * Holds one geofence row as getGeofencesByMessageId returns it: an id, a latitude/longitude point
 * and a radius, all non-null.
 */
package app.beacon.store

interface GeofenceTable {
    val id: String
    val latitude: Double
    val longitude: Double
    val radius: Double

    data class GeofenceTableImpl(
        override val id: String,
        override val latitude: Double,
        override val longitude: Double,
        override val radius: Double

    ): GeofenceTable {

    override fun toString(): String = """
    |GeofenceTable.Impl [
    |  id: $id
    |  latitude: $latitude
    |  longitude: $longitude
    |  radius: $radius
    |]
    """.trimMargin()
    }

}
