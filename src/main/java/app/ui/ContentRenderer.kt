package app.ui

import androidx.databinding.Observable

/**
 * Adapts a lambda to Observable.OnPropertyChangedCallback, forwarding both arguments unchanged.
 */
class ContentRenderer(private val content: (Observable, Int) -> Unit) : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(composer: Observable, index: Int) {
        content.invoke(composer, index)
    }
}
