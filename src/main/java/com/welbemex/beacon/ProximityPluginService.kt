/*
 * Runs beacon proximity work as a sticky Android service. At construction it installs its loggers
 * into shared logger slots. On every start it checks location permissions and takes one of two
 * paths. If a permission is missing and may still be requested, it posts a notification leading to
 * ProximityActivity and stops itself. Otherwise it starts message triggering and BLE. The runner
 * held in the dependencies is cast to ProximityPluginServiceHolder, and its state is kept at
 * RUNNING_IN_BACKGROUND or STOPPED to match.
 */
package com.welbemex.beacon

import android.Manifest
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import edu.psu.pennstatego.R
import app.extensions.binder.ServiceBinder
import app.extensions.config.AppConfig
import app.dependencies.ComponentProvider
import com.welbemex.beacon.dependencies.EntryPointDependencies
import beacon.framework.JobSchedulerHelper
import app.beacon.PluginServiceRunner
import app.beacon.ProximityPluginServiceHolder
import app.beacon.errorLogger
import app.beacon.infoLogger
import app.beacon.logInfo
import app.beacon.showNotification
import kotlinx.coroutines.isActive

/**
 * Handles background Beacon operations.
 */
class ProximityPluginService : Service() {
    companion object {
        /**
         * Caps log tags at 23 characters, the tag length limit that older Android versions
         * enforce.
         */
        private const val INFO_TAG_CHARACTERS = 23
    }

    private object InfoLogger : (Any, String, Throwable?) -> Unit {
        override fun invoke(source: Any, message: String, throwable: Throwable?) {
            // Only the tag is built here; nothing is written at info level.
            "Proximity ${source.javaClass.simpleName.replace(Regex("[aeiouy]*"), "")}".take(INFO_TAG_CHARACTERS)
        }
    }

    private object ErrorLogger : (Any, String, Throwable?) -> Unit {
        override fun invoke(source: Any, message: String, throwable: Throwable?) {
            // The tag is built by removing lowercase vowels and y from the class's simple name.
            // For example, ProximityPluginService becomes "Proximity PrxmtPlgnSrvc", exactly 23
            // characters, so take() leaves it whole.
            Log.e(
                "Proximity ${source.javaClass.simpleName.replace(Regex("[aeiouy]*"), "")}".take(INFO_TAG_CHARACTERS),
                message,
                throwable
            )
        }
    }

    /**
     * These run at construction, before onCreate, so the logInfo calls in onCreate and handleStart
     * already go through these loggers.
     */
    init {
        infoLogger = InfoLogger
        errorLogger = ErrorLogger
    }

    /**
     * Built on first access, which is the listener registration in onCreate, and initialized with
     * the application before use.
     */
    private val dependencies: EntryPointDependencies by lazy {
        ComponentProvider.getOrCreate(this).also {
            it.initialize(application)
        }
    }

    override fun onCreate() {
        super.onCreate()
        logInfo("onCreate()")

        // Whenever a status update carries the update_proximity_messages key, a job for
        // UpdateMessagesService is scheduled under a fixed resource id.
        dependencies.statusStream.addListener {
            if (it.containsKey("update_proximity_messages")) {
                JobSchedulerHelper(applicationContext).scheduleJob(
                    UpdateMessagesService::class.java,
                    JobSchedulerHelper.JobIdConfig(R.id.update_messages_service_job_scheduler_id)
                )
            }
        }

        // For a startService call, Android runs onCreate and then onStartCommand, so handleStart
        // usually runs twice in a row and must tolerate repeats.
        handleStart()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Shutdown runs in the reverse order of startup: BLE goes off and triggering stops before
        // the dependencies are reset and the state is marked STOPPED.
        dependencies.setBleEnabled(false)
        dependencies.messageTriggerController.stop()
        dependencies.reset()
        (dependencies.pluginServiceRunner as ProximityPluginServiceHolder).state = PluginServiceRunner.ServiceState.STOPPED
    }

    override fun onBind(intent: Intent): IBinder? {
        return ServiceBinder(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logInfo("onStartCommand()")
        handleStart()
        // The incoming intent is never read, so a sticky restart with a null intent goes through
        // the same handleStart path.
        return Service.START_STICKY
    }

    fun handleStart() {
        logInfo("onStart(), hasForegroundLocationPermission(): ${hasLocationPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)}")
        dependencies.setService(this)
        (dependencies.pluginServiceRunner as ProximityPluginServiceHolder).state = PluginServiceRunner.ServiceState.RUNNING_IN_BACKGROUND
        with (applicationContext) {
            val permissionRepository = dependencies.locationPermissionRepository
            val hasForegroundPermission = hasLocationPermission(this@ProximityPluginService, Manifest.permission.ACCESS_FINE_LOCATION)
            val foregroundCanRequestAgain = permissionRepository.pluginPreferences
                .getBoolean("foregroundCanRequestLocationPermissionAgain", true)
            val hasBackgroundPermission = hasBackgroundLocationPermission(this@ProximityPluginService)
            val backgroundCanRequestAgain = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    permissionRepository.pluginPreferences.getBoolean("backgroundCanRequestLocationPermissionAgain", true)
            // && binds tighter than ||. Example: fine location is granted, background location is
            // not, the device runs API 29 or later and the preference is unset. Then the second
            // clause is true, so the user is prompted. Below API 29 the second clause is always
            // false.
            if (!hasForegroundPermission && foregroundCanRequestAgain || hasForegroundPermission && !hasBackgroundPermission && backgroundCanRequestAgain) {
                val notificationIntent = ProximityActivity.createIntent(this)
                val notificationRequestCode = resources.getInteger(
                    R.integer.location_permission_notification_start_activity_request_code
                )
                val notificationTitle = getString(R.string.location_permission_title_format, AppConfig.getApplicationName())
                val notificationAction = getString(R.string.location_permission_action)
                showNotification(
                    this,
                    notificationIntent,
                    notificationRequestCode,
                    R.id.location_permission_notification_id,
                    notificationTitle,
                    notificationAction,
                    notificationTitle
                )
                // The service stops itself after posting the prompt, so no triggering runs without
                // the needed permissions.
                this@ProximityPluginService.stopService(Intent(this@ProximityPluginService, ProximityPluginService::class.java))
                (dependencies.pluginServiceRunner as ProximityPluginServiceHolder).state = PluginServiceRunner.ServiceState.STOPPED
            } else {
                val notificationManager = NotificationManagerCompat.from(this)
                // Any earlier permission prompt is cleared, since this branch means no prompt is
                // wanted now.
                notificationManager.cancel(R.id.location_permission_notification_id)
                // This branch is also reached when a permission is missing but can no longer be
                // requested. In that case triggering starts only if background location is
                // actually granted.
                if (hasBackgroundLocationPermission(this@ProximityPluginService)) {
                    this@ProximityPluginService.logInfo("...onStart(), applicationCoroutineScope.isActive: ${dependencies.applicationCoroutineScope.isActive}")
                    this@ProximityPluginService.logInfo("...onStart(), calling CampaignManager.start()")
                    dependencies.messageTriggerController.start()
                    dependencies.setBleEnabled(true)
                } else {
                    this@ProximityPluginService.logInfo("...onStart(), not starting CampaignManager because location permission is unobtainable")
                }
            }
        }
    }
}
