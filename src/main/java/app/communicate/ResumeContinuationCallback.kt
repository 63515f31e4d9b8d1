package app.communicate

import e.m.f_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeContinuationCallback(val continuation: Continuation<Unit>) : f_2.a() {
    /**
     * This must fire at most once, because resuming the same continuation twice throws
     * IllegalStateException.
     */
    override fun a(sender: f_2?, index: Int) {
        continuation.resume(Unit)
    }
}
