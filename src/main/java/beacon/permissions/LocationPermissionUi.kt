/*
 * Shows the location permission dialogs on the given activity. The rationale dialog suspends its
 * caller until the dialog is dismissed. The settings dialog either runs the injected
 * openAndroidAppSettings callback or closes a still-running ProximityActivity. The two request
 * codes are only held here, for callers that request permissions.
 */
package beacon.permissions

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.extensions.config.AppConfig
import com.welbemex.beacon.ProximityActivity
import edu.psu.pennstatego.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * This class is responsible for showing a permission rationale explaining why
 * we need location permissions, and a dialog that leads to the app's settings.
 */
internal class LocationPermissionUi(
        val activity: AppCompatActivity,
        val foregroundRequestCode: Int,
        val backgroundRequestCode: Int,
        private val openAndroidAppSettings: () -> Unit) {

    /**
     * The OK button has no listener and only dismisses the dialog. Any dismissal, whether by OK,
     * back or an outside tap, fires the dismiss listener, which resumes the caller.
     */
    suspend fun showRationaleAndAwait(message: String) = suspendCoroutine<Unit> { next ->
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(R.string.ok, null)
        dialogBuilder.setOnDismissListener { next.resume(Unit) }
        // The builder is made on the calling thread, but show is posted to the UI thread, so
        // callers need not be on the main thread.
        activity.runOnUiThread {
            dialogBuilder.show()
        }
    }

    fun showSettingsDialog() {
        AlertDialog.Builder(activity)
                .setMessage(
                        activity.getString(
                                R.string.location_permission_settings_message_format,
                                AppConfig.getApplicationName()
                        )
                ).setPositiveButton(R.string.settings) { dialog, i ->
                    openAndroidAppSettings()
                }.setNegativeButton(R.string.cancel) { dialog, i ->
                    if (activity is ProximityActivity && !activity.isFinishing && !activity.isDestroyed) {
                        activity.finish()
                    }
                }.show()
    }
}
