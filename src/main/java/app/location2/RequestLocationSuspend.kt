package app.location2

import android.content.Context
import android.location.Location
import h.b.g_2

internal suspend fun requestLocationSuspend(
    onLocation: (Location?) -> Unit,
    context: Context,
    timeoutMillis: Long,
) {
    // The result is typed Location?, so onLocation must handle null.
    val awaitLocation = g_2.c<Location?>(timeoutMillis) { awaitLocation(context) }
    return onLocation(awaitLocation)
}
