/*
 * Adds an emit method to the listener registry contract.
 */
package app.listener

interface Publisher<T> : ListenerRegistry<T> {
    fun emit(value: T)
}
