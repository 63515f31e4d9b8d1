/*
 * Wraps a single value of type T as a ValueBase subclass.
 */
package app.messages

@Suppress("unused")
class Value<out T>(val value: T) : ValueBase<T>()
