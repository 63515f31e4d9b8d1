/*
 * Defines the location listener registry shared by the fused and platform streams, plus the Config
 * value class holding the update interval, the fastest interval and the minimum distance.
 */
package app.location3

import android.location.Location
import app.listener.ListenerRegistry

interface LocationStream : ListenerRegistry<Location> {

    /**
     * Registers a callback through the implementation's passive path; both implementations route
     * it to SubscriptionTracker.track.
     */
    fun addPassiveListener(callback: (Location) -> Unit)

    class Config(val intervalMillis: Long,
                 val fastestIntervalMillis: Long,
                 val minimumDistance: Float) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Config) return false

            if (intervalMillis != other.intervalMillis) return false
            if (fastestIntervalMillis != other.fastestIntervalMillis) return false
            if (minimumDistance.compareTo(other.minimumDistance) != 0) return false

            return true
        }

        // Combines the same three fields that equals compares, using the usual 31 multiplier, so
        // equal configs hash alike.
        override fun hashCode(): Int {
            var result = intervalMillis.hashCode()
            result = 31 * result + fastestIntervalMillis.hashCode()
            result = 31 * result + minimumDistance.hashCode()
            return result
        }

        override fun toString() = "Config(interval=$intervalMillis, fastestInterval=$fastestIntervalMillis, minimumDistance=$minimumDistance)"
    }
}
