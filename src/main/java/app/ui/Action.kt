package app.ui

/**
 * Both variants carry the same optional fields; only the subtype tells them apart.
 */
sealed class Action {
    data class Default(val name: String? = null, val id: Int? = null, val flags: Int? = null) : Action()
    data class Immediate(val name: String? = null, val id: Int? = null, val flags: Int? = null) : Action()
}
