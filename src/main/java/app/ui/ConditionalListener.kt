package app.ui

import androidx.databinding.Observable

/**
 * A wrapper around [delegate] that only forwards changes whose index is [index], and then unregisters
 * itself from [composer].
 */
class ConditionalListener(
    private val index: Int,
    private val delegate: Observable.OnPropertyChangedCallback,
    private val composer: Observable,
) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(currentComposer: Observable, currentIndex: Int) {
        if (currentIndex == index) {
            delegate.onPropertyChanged(currentComposer, currentIndex)
            // Unregisters from the constructor's composer, not currentComposer; other indexes
            // leave it registered.
            composer.removeOnPropertyChangedCallback(this)
        }
    }
}
