package app.location2

import android.content.Context
import android.location.Location
import app.location.locationClient
import h.b.k_2
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Suspends until the listener delivers a single location.
internal suspend fun awaitLocation(context: Context): Location = suspendCoroutineUninterceptedOrReturn { frame ->
    val cont = k_2<Location>(frame.intercepted(), 1)
    cont.u()
    // Each call registers a new listener holding this continuation; the first delivered location
    // resumes the coroutine.
    locationClient().requestLocation(context, SingleLocationListener(cont))
    cont.t()
}
