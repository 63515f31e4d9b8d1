package app.dialog

import coroutines.scope.v

class SplashViewModel : v() {
    /**
     * Plain mutable count with no synchronization of its own.
     */
    var counter = 0
}
