package app.ui

/**
 * SplashDialogFragment passes Failed to dismissWithArgs from z0.
 */
internal sealed class Outcome {
    object Done: Outcome()
    object Failed: Outcome()
}
