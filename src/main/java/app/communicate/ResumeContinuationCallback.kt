/*
 * Bridges a data-binding property-change callback to a coroutine, resuming the waiting
 * continuation with Unit when a change is reported.
 */
package app.communicate

import androidx.databinding.Observable
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class ResumeContinuationCallback(val continuation: Continuation<Unit>) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable?, index: Int) {
        continuation.resume(Unit)
    }
}
