package app.ui

import androidx.databinding.Observable

/**
 * Adapts a lambda to Observable.OnPropertyChangedCallback, forwarding both arguments unchanged.
 */
class ContentRenderer(private val content: (Observable, Int) -> Unit) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(observable: Observable, propertyId: Int) {
        content.invoke(observable, propertyId)
    }
}
