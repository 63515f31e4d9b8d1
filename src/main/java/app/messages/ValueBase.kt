/*
 * Sealed covariant base type that Value extends to wrap typed values.
 */
package app.messages

@Suppress("unused")
sealed class ValueBase<out T>
