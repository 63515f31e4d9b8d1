package app.listener

internal class SubscriptionTracker<T> : Publisher<T> {

    /**
     * Our delegate callback list
     */
    private val listeners = CallbackList<T>()

    /**
     * Callbacks that were added with [track]. A callback leaves this set when it is removed, or when it is
     * added again with [addListener].
     */
    private val trackedCallbacks = mutableSetOf<(T) -> Unit>()

    /**
     * Callback invoked when this goes from having no untracked listeners to having an untracked listener. This
     * listener is invoked synchronously after that callback is added.
     */
    public var onActive: (() -> Unit)? = null

    /**
     * Callback invoked when a callback that is not tracked is removed and no untracked listeners remain. This listener is
     * invoked synchronously after that callback is removed.
     */
    var onInactive: (() -> Unit)? = null

    override fun removeListener(callback: (T) -> Unit) {
        synchronized(listeners) {
            // Checked before removal because trackedCallbacks is cleared afterward.
            val isTrackedCallback = trackedCallbacks.contains(callback)
            listeners.removeListener(callback)
            // Also fires when the removed callback was never added, as long as no untracked
            // listeners remain.
            if (listeners.listenerView.size == trackedCallbacks.size && !isTrackedCallback) onInactive?.invoke()
            trackedCallbacks.remove(callback)
        }
    }

    override fun addListener(callback: (T) -> Unit) {
        synchronized(listeners) {
            // Inactive before the add when every registered callback is tracked.
            val wasInactive = listeners.listenerView.all { trackedCallbacks.contains(it) }
            // Adding a tracked callback that is already registered makes it untracked again.
            if (trackedCallbacks.contains(callback) && listeners.listenerView.contains(callback)) {
                trackedCallbacks.remove(callback)
            }
            listeners.addListener(callback)
            // Example: 3 listeners with 2 tracked gives 1, so onActive fires. It fires only when
            // the count goes from 0 to 1, not on a repeated add.
            val untrackedListenerSize = listeners.listenerView.size - trackedCallbacks.size
            if (wasInactive && untrackedListenerSize == 1) onActive?.invoke()
        }
    }

    /**
     * Like [addListener], but marks [callback] as tracked so it is left out of the untracked listener count.
     */
    fun track(callback: (T) -> Unit) {
        synchronized(listeners) {
            // Marked before adding, so the untracked count excludes it and onActive stays silent.
            trackedCallbacks.add(callback)
            addListener(callback)
        }
    }

    override fun emit(value: T) = listeners.emit(value)
}
