/*
 * Two action kinds with the same optional fields, all defaulting to null.
 */
package app.ui

sealed class Action {
    data class DefaultItem(@JvmField val name: String? = null, @JvmField val itemId: Int? = null, @JvmField val flags: Int? = null) : Action()
    data class ImmediateItem(@JvmField val name: String? = null, @JvmField val itemId: Int? = null, @JvmField val flags: Int? = null) : Action()
}
