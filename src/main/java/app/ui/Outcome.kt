package app.ui

/**
 * SplashDialogFragment passes Failed to dismissWithArgs from dismiss.
 */
internal sealed class Outcome {
    object Done: Outcome()
    object Failed: Outcome()
}
