/*
 * Waits up to timeoutMillis for one location, then passes it, or null on timeout, to onLocation.
 */
package app.location2

import android.content.Context
import android.location.Location
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun requestLocationSuspend(
    onLocation: (Location?) -> Unit,
    context: Context,
    timeoutMillis: Long,
) {
    val location = withTimeoutOrNull<Location?>(timeoutMillis) { awaitLocation(context) }
    return onLocation(location)
}
