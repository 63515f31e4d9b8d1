package app.location2

import android.content.Context
import android.location.Location
import app.location.locationClient
import kotlinx.coroutines.suspendCancellableCoroutine

// Suspends until the listener delivers a single location.
internal suspend fun awaitLocation(context: Context): Location = suspendCancellableCoroutine { cont ->
    // Each call registers a new listener holding this continuation; the first delivered location
    // resumes the coroutine.
    locationClient().requestLocation(context, SingleLocationListener(cont))
}
