package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.extensions.ExtensionsKt.dismissWithArgs
import app.ui.Outcome
import androidx.fragment.app.DialogFragment
import edu.psu.pennstatego.R

/**
 * Dialog showing the splash layout with its busy indicator hidden.
 */
class SplashDialogFragment : DialogFragment() {

    companion object

    var onDismiss: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Copied to a local, so the null check and the call see the same callback.
        val dismiss = onDismiss
        // Nothing runs if onDismiss is unset here; a later assignment is not called from onAttach.
        dismiss?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.obscure_screen_dialog)
    }

    override fun onCreateView(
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
    override fun dismiss() {
        dismissWithArgs(this, Outcome.Failed)
    }
}
