package app.beacon

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.welbemex.beacon.ProximityActivity

class AppSettingsOpener(private val activity: ProximityActivity) : () -> Unit {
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
}
