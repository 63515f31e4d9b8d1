/*
 * Tracks whether device location is switched on and, when that state flips, asks Play services
 * whether the location settings are satisfied. The last known state is read once at construction
 * and kept in locationEnabled. The receiver, which uses the lazy provider-changes filter, rechecks
 * that state under the monitor's lock on each broadcast. A satisfied check refreshes the geofence
 * service on the given coroutine scope, while a failure is wrapped and handed to the Play services
 * prompter.
 */
package app.devicestatus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.beacon.campaign.ProximityServiceStateUpdater
import app.error.playservices.PlayServicesException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Monitors if the location service is turned off and prompts the user to turn it on.
 * Also checks the location settings through the google play api.
 */
class LocationServiceStatusMonitor(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val proximityServiceStateUpdater: ProximityServiceStateUpdater,
    private val playServicesLocationServiceStatusPrompter: PlayServicesStatusPrompter
) {

    val context: Context = context.applicationContext
    val registrationFlag = AtomicBoolean(false)
    /**
     * This is read during construction, so context above must already hold the application
     * context; moving this line above it would make checkLocationEnabled use an uninitialised
     * property.
     */
    private var locationEnabled = checkLocationEnabled()

    val broadcastReceiver: BroadcastReceiver by lazy {
        LocationStateReceiver()
    }

    val intentFilter by lazy {
        IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
    }

    fun requestLocationUpdates() {
        val settingsClient = LocationServices.getSettingsClient(context)

        val builder = LocationSettingsRequest.Builder().apply {
            // The settings check is made against a single LocationRequest with default parameters.
            addLocationRequest(LocationRequest())
        }

        val locationSettingsRequest = builder.build()

        //Updates the geofence service when the location settings are satisfied
        settingsClient.checkLocationSettings(locationSettingsRequest)
            .addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse> {
                override fun onComplete(task: Task<LocationSettingsResponse>) {
                    // onComplete also runs for failed tasks, so only a successful check refreshes
                    // geofencing; failures go to the failure listener below.
                    if (task.isSuccessful) {
                        coroutineScope.launch {
                            proximityServiceStateUpdater.updateGeofenceService()
                        }
                    }
                }
            }).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(ex: Exception) {
                    playServicesLocationServiceStatusPrompter.handleFailure(
                        PlayServicesException(context, ex)
                    )
                }
            })
    }

    fun checkLocationEnabled(): Boolean {
        val locationManager = ContextCompat.getSystemService(
            context, LocationManager::class.java)
        var isEnabled = false
        if (locationManager != null) {
            // From API 28, LocationManager.isLocationEnabled gives the answer directly. Older
            // versions count location as on only when the GPS or network provider is enabled, so a
            // device with only a passive provider reports false. A null manager also gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)  {
                isEnabled = locationManager.isLocationEnabled
            } else  {
                val providers = locationManager.getProviders(true)
                if (providers.contains(LocationManager.GPS_PROVIDER)
                    || providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    isEnabled = true
                }
            }
        }
        return isEnabled
    }

    inner class LocationStateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            // Locking on the outer monitor keeps the read, compare and write of locationEnabled
            // from being interleaved by concurrent broadcasts.
            synchronized(this@LocationServiceStatusMonitor) {
                val isEnabled = checkLocationEnabled()
                // One switch can produce several provider-change broadcasts, so only a flip
                // triggers the check. For example, false then true calls requestLocationUpdates
                // once, and a repeated true does nothing. A flip to false also runs the check.
                if (isEnabled != locationEnabled) {
                    requestLocationUpdates()
                }
                locationEnabled = isEnabled
            }
        }
    }
}
