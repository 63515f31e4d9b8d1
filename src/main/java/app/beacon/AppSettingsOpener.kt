package app.beacon

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class AppSettingsOpener(private val activity: Activity) : () -> Unit {
    override operator fun invoke() {
        // Any failure, such as no activity handling the intent, is ignored.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // A package URI selects this app's details screen.
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        } catch (e: Throwable) {
            // Failures are ignored
        }
    }

    companion object {
        /**
         * Opens [url] from [activity]; when no activity can show it, the app's settings open
         * instead.
         */
        fun openUrlElseAppSettings(activity: Activity, url: String) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Throwable) {
                AppSettingsOpener(activity)()
            }
        }
    }
}
