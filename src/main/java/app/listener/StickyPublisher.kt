/*
 * Keeps the last emitted value and replays it to each newly added listener, then forwards to a
 * CallbackList.
 */
package app.listener

internal class StickyPublisher<T> : Publisher<T> {

    val delegate: Publisher<T> = CallbackList()

    var latest: T? = null

    @Synchronized
    override fun addListener(callback: (T) -> Unit) {
        // Before any emit, or after emitting null, nothing is replayed.
        latest?.let { callback(it) }
        delegate.addListener(callback)
    }

    @Synchronized
    override fun emit(value: T) {
        latest = value
        delegate.emit(value)
    }

    override fun removeListener(callback: (T) -> Unit) = delegate.removeListener(callback)
}
