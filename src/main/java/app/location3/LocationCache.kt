/*
 * Persists each location the stream emits into shared preferences as one JSON string and rebuilds
 * it on request, so a last known location outlives the process. The passive listener registered at
 * construction does the writing, and the lastLocation getter does the reading. Both use the key
 * lastKnownLocation and the same nine field names, so a field added on one side must be added on
 * the other. awaitLocation bypasses the cache and suspends on the live stream.
 */
package app.location3

import android.content.SharedPreferences
import android.location.Location
import app.extensions.ExtensionsKt.getJsonDouble
import app.extensions.ExtensionsKt.getJsonFloat
import app.extensions.ExtensionsKt.getJsonLong
import app.extensions.ExtensionsKt.getJsonText
import app.listener.SelfRemovingListener
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.suspendCancellableCoroutine

class LocationCache(
    private val locationStream: LocationStream,
    private val getSharedPreferences: () -> SharedPreferences?,
    private val getCurrentTimestampSeconds: () -> Long
) : LastLocationSource {

    /**
     * Registered through addPassiveListener at construction. If preferences are unavailable when a
     * location arrives, that location is simply not stored.
     */
    private val locationSource = locationStream.also { stream ->
        stream.addPassiveListener { location ->
            val sharedPreferences = getSharedPreferences()
            if (sharedPreferences != null) {
                val editor = sharedPreferences.edit()

                val objectMapper = ObjectMapper()

                val json = objectMapper.createObjectNode().apply {
                    put("provider", location.provider)
                    put("accuracy", location.accuracy)
                    put("altitude", location.altitude)
                    put("bearing", location.bearing)
                    put("elapsedRealtimeNanos", location.elapsedRealtimeNanos)
                    put("latitude", location.latitude)
                    put("longitude", location.longitude)
                    put("speed", location.speed)
                    put("time", location.time)
                }

                editor.putString("lastKnownLocation", objectMapper.writeValueAsString(json))
                // apply writes asynchronously, and each new location overwrites the previous entry
                // under the same key.
                editor.apply()
            }
        }
    }

    override val lastLocation: Location? get() {
        val sharedPreferences = getSharedPreferences()
        if (sharedPreferences != null) {
            val jsonString = sharedPreferences.getString("lastKnownLocation", null)
            if (jsonString != null) {
                val objectMapper = ObjectMapper()
                val json = objectMapper.readTree(jsonString)

                // Every field must be present. If any getJson helper returns null, its !! throws
                // and the catch turns that into a null result; for example, stored JSON that lacks
                // speed yields null rather than a partial Location.
                return try {
                    Location(getJsonText(json, "provider")!!).apply {
                        accuracy = getJsonFloat(json, "accuracy")!!
                        altitude = getJsonDouble(json, "altitude")!!
                        bearing = getJsonFloat(json, "bearing")!!
                        elapsedRealtimeNanos = getJsonLong(json, "elapsedRealtimeNanos")!!
                        latitude = getJsonDouble(json, "latitude")!!
                        longitude = getJsonDouble(json, "longitude")!!
                        speed = getJsonFloat(json, "speed")!!
                        time = getJsonLong(json, "time")!!
                    }
                } catch (e: Throwable) {
                    return null
                }
            }
        }
        // Null also covers the cases where preferences are missing or no location has been stored
        // yet.
        return null
    }

    /**
     * Waits for the next update from the stream, not the cached value; the listener removes itself
     * after the first location, or when the wait is cancelled.
     */
    override suspend fun awaitLocation() = suspendCancellableCoroutine<Location> { continuation ->
        val listener = SelfRemovingListener(ResumeWithLocation(continuation), locationSource)
        // Registered with addListener rather than the passive path the cache writer uses.
        locationSource.addListener(listener)
        continuation.invokeOnCancellation { locationSource.removeListener(listener) }
    }
}
