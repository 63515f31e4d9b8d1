package app.ui

import androidx.databinding.Observable

/**
 * A wrapper around [delegate] that only forwards changes whose id is [propertyId], and then unregisters
 * itself from [observable].
 */
class ConditionalListener(
    private val propertyId: Int,
    private val delegate: Observable.OnPropertyChangedCallback,
    private val observable: Observable,
) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(currentObservable: Observable, currentPropertyId: Int) {
        if (currentPropertyId == propertyId) {
            delegate.onPropertyChanged(currentObservable, currentPropertyId)
            // Unregisters from the constructor's observable, not currentObservable; other ids
            // leave it registered.
            observable.removeOnPropertyChangedCallback(this)
        }
    }
}
