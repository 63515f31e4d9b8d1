package app.listener

internal open class CallbackList<T> : Publisher<T> {
    /**
     * A set, so adding the same callback twice keeps one entry.
     */
    protected val listeners = mutableSetOf<(T) -> Unit>()

    /**
     * A read-only view of the listeners.
     * The underlying [listeners] set is only modified in a synchronized block, making concurrent iteration
     * by the caller unsafe.
     */
    val listenerView: Collection<(T) -> Unit> = listeners

    override fun removeListener(callback: (T) -> Unit) {
        synchronized(listeners) {
            listeners.remove(callback)
        }
    }

    override fun addListener(callback: (T) -> Unit) {
        synchronized(listeners) {
            listeners.add(callback)
        }
    }

    override fun emit(value: T) {
        synchronized(listeners) {
            // Listeners run while the lock is held, in insertion order, over a copy so that a
            // listener may remove itself.
            listeners.toList().forEach { it.invoke(value) }
        }
    }
}
