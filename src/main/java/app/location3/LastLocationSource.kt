/*
 * Contract for reading a cached location and suspending for a fresh one.
 */
package app.location3

import android.location.Location

interface LastLocationSource {
    val lastLocation: Location?

    suspend fun awaitLocation(): Location
}
