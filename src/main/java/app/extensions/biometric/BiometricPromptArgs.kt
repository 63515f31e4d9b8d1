package app.extensions.biometric

/**
 * What the biometric prompt shows: its title and negative button, whether an explicit
 * confirmation is asked for, and an optional subtitle and description.
 */
data class BiometricPromptArgs(
    val title: String,
    val negativeButtonText: String,
    val confirmationRequired: Boolean,
    val subtitle: String?,
    val description: String?,
)
