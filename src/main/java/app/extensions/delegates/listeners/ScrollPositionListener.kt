package app.extensions.delegates.listeners

import android.view.View
import android.view.ViewTreeObserver
import app.dialog.SplashViewModel

/**
 * Records the scroll position of [view] in [splashViewModel] whenever it scrolls.
 */
class ScrollPositionListener(
    private val splashViewModel: SplashViewModel,
    private val view: View,
) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        splashViewModel.scrollPosition = view.scrollY
    }
}
