/*
 * Binds a fragment to a callback so it can run without arguments.
 */
package app.dialog

class DismissAction(
    private val callback: (SplashDialogFragment) -> Unit,
    private val fragment: SplashDialogFragment,
) : () -> Unit {
    override fun invoke() = callback.invoke(fragment)
}
