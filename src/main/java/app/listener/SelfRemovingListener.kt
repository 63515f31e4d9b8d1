/*
 * Calls the delegate, then unregisters this wrapper, which must be what was registered.
 */
package app.listener

internal class SelfRemovingListener<T>(private val delegate: (T) -> Unit, private val registry: ListenerRegistry<T>) :
    (T) -> Unit {

    override fun invoke(value: T) {
        delegate.invoke(value)
        registry.removeListener(this)
    }
}
