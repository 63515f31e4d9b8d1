/*
 * Runs the two location permission steps in the given coroutine scope. Each step shows its
 * rationale and suspends until the user dismisses it. It then asks Android for fine or background
 * location using a request code from LocationPermissionUi. The answer goes to the activity's
 * permission-result callback under that code.
 */
package beacon.permissions

import android.Manifest
import androidx.core.app.ActivityCompat
import app.extensions.config.AppConfig
import edu.psu.pennstatego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LocationPermissionsStateHandler(
        val coroutineScope: CoroutineScope,
        val permissionRepository: PermissionRepository,
        val locationPermissionUi: LocationPermissionUi,
        val onPermissionsGranted: () -> Unit
) {
    /**
     * Both flags become true as soon as their check starts, before the user answers the system
     * prompt.
     */
    var foregroundGranted = false
    var backgroundGranted = false

    internal fun checkForegroundPermission() = coroutineScope.launch {
        foregroundGranted = true
        val fgMessage = locationPermissionUi.activity.getString(R.string.location_permission_rationale_format_foreground_location,
                AppConfig.getApplicationName())
        locationPermissionUi.showRationaleAndAwait(fgMessage)
        // This runs only after the rationale is dismissed, so the system prompt never shows
        // alongside the rationale.
        ActivityCompat.requestPermissions(locationPermissionUi.activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationPermissionUi.foregroundRequestCode)
    }

    /**
     * Each check returns the launched Job, so a caller can wait for the request to be issued.
     */
    internal fun checkBackgroundPermission() = coroutineScope.launch {
        backgroundGranted = true
        val bgMessage = locationPermissionUi.activity.getString(R.string.location_permission_rationale_format_background_location,
                AppConfig.getApplicationName())
        locationPermissionUi.showRationaleAndAwait(bgMessage)
        ActivityCompat.requestPermissions(locationPermissionUi.activity,
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), locationPermissionUi.backgroundRequestCode)
    }
}
