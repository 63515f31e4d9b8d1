package welbemex.kurogo.activity

import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.base.ToolbarActivity
import app.error.ErrorDetails

/**
 * The activity of one module; the web bridge handlers work through it.
 */
open class ModuleActivity : ToolbarActivity() {
    /**
     * Logs [error] under the [target] tag and shows it in a dialog titled [title], or the
     * error's summary when [title] is null.
     */
    fun showError(target: String?, title: String?, error: ErrorDetails) {
        Log.w(target, "Error ${error.code}: ${error.summary}: ${error.detail}")
        AlertDialog.Builder(this)
            .setTitle(title ?: error.summary)
            .setMessage(error.detail)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
