package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.dismissWithArgs
import app.ui.Outcome
import e.p.c.c_2
import edu.psu.pennstatego.R

/**
 * Dialog showing the splash layout with its busy indicator hidden.
 */
class SplashDialogFragment : c_2() {

    companion object

    var onDismiss: (() -> Unit)? = null

    override fun J(context: Context) {
        super.J(context)
        // Copied to a local, so the null check and the call see the same callback.
        val dismiss = onDismiss
        // Nothing runs if onDismiss is unset here; a later assignment is not called from J.
        dismiss?.invoke()
    }

    override fun M(savedInstanceState: Bundle?) {
        super.M(savedInstanceState)
        D0(0, R.style.obscure_screen_dialog)
    }

    override fun P(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val result = inflater.inflate(R.layout.splash, container, false)
        // The busy indicator is hidden; if the view is missing, this step is skipped.
        result.findViewById<View>(R.id.splashBusyBox)?.let { it.visibility = View.GONE }
        return result
    }

    /**
     * Dismisses with Outcome.Failed.
     */
    override fun z0() = dismissWithArgs(Outcome.Failed)
}
