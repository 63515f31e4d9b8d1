/*
 * Carries an integer error code beside a message, which Exception also receives.
 */
package app.geofence.error

class GeofenceException(
    val code: Int,
    override val message: String?
) : Exception(message)
