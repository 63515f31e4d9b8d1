package app.dialog

import androidx.lifecycle.ViewModel

class SplashViewModel : ViewModel() {
    /**
     * Plain mutable position with no synchronization of its own.
     */
    var scrollPosition = 0
}
