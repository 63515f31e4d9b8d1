/*
 * Callback that resumes a waiting coroutine with the location it receives, completing
 * awaitLocation.
 */
package app.location3

import android.location.Location
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ResumeWithLocation(private val continuation: CancellableContinuation<Location>) : (Location) -> Unit {
    override fun invoke(location: Location) {
        continuation.resume(location)
    }
}
