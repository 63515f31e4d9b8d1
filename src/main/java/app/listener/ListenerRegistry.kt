/*
 * Declares how callbacks that take one T value are added and removed.
 */
package app.listener

interface ListenerRegistry<T> {
    fun removeListener(callback: (T) -> Unit)
    fun addListener(callback: (T) -> Unit)
}
