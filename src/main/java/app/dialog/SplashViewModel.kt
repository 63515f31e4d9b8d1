package app.dialog

import androidx.lifecycle.ViewModel

class SplashViewModel : ViewModel() {
    /**
     * Plain mutable count with no synchronization of its own.
     */
    var counter = 0
}
