package app.dependencies

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.Config
import app.LoggingMessageUiHandler
import app.ProximityPluginServiceStateManager
import app.beacon.altbeacon.AltBeaconProximityService
import app.common.beacon.BeaconEvent
import app.beacon.common.BeaconMonitoringFilter
import app.common.beacon.BeaconRegion
import app.common.campaign.CampaignManager
import app.beacon.campaign.ProximityServiceStateUpdater
import app.common.campaign.RaisableEventProximityService
import app.database.adapter.DatabaseDriverHolder
import app.common.database.JsonColumnAdapter
import app.common.database.ListColumnAdapter
import app.common.geofence.Geofence
import app.common.geofence.GeofenceEvent
import app.geofence.model.GeofenceMonitoringFilter
import app.common.http.MessageApi
import app.common.http.MessageLogApi
import app.common.repository.CachingCampaignDataRepository
import app.campaign.repository.CachingCampaignDataRepositoryImpl
import app.common.repository.LocalMessageDataSource
import app.common.repository.TriggeredMessageRepository
import app.common.sqldelight.Database
import app.common.taskscheduling.ProximityServiceStateUpdateScheduler
import app.timer.TimeSource
import app.alarm.scheduling.UpdateLocalMessagesScheduler
import app.devicestatus.BluetoothServiceStatusMonitor
import app.devicestatus.BluetoothServiceStatusPrompter
import app.devicestatus.LocationServiceStatusMonitor
import app.devicestatus.PlayServicesLocationServiceStatusPrompter
import app.geofence.GeofencingProximityService
import beacon.http.OkHttpMessageApi
import beacon.http.OkHttpMessageLogApi
import beacon.framework.ActivityLifecycleMonitor
import app.messageui.MessageUiHandler
import beacon.notification.NotificationMessageUiHandler
import beacon.permissions.PermissionRepository
import app.repository.MessageImageRepository
import app.repository.TriggeredMessageRepositoryImpl
import app.alarm.scheduling.ProximityServiceStateUpdateSchedulerImpl
import app.scheduling.UpdateLocalMessagesSchedulerImpl
import app.showNotification
import app.message.model.Message
import com.welbemex.beacon.ProximityPluginService
import edu.psu.pennstatego.R
import java.text.DateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kurogo.communicate.CommunicateRequestCreator
import app.communicate.CommunicateSessionRepository
import kurogo.config.AppInfo
import kurogo.event.Event
import kurogo.location.DefaultLocationStream
import kurogo.location.LocationRepository
import kurogo.location.LocationRepositoryImpl
import app.location3.LocationStream
import app.beacon.AppSettingsOpener
import welbemex.kurogo.application.KurogoApplication

/**
 * Builds the proximity plugin's objects on first use and shares one instance of each afterwards.
 * Each lazy uses Kotlin's default synchronized mode, so concurrent first accesses still create one
 * instance.
 */
class EntryPointDependenciesImpl(
    private val context: Context
) : PluginServiceRunner {
    private var activityTracker: ActivityLifecycleMonitor? = null

    private val dateFormat: DateFormat by lazy {
        DateFormat.getDateInstance()
    }

    private val campaignManager: CampaignManager by lazy {
        CampaignManager(
            GlobalScope,
            campaignDataRepository,
            triggeredMessageRepository,
            KurogoApplication.getApplication().helloRequestCompleteEvent,
            campaignDataRepository.messagesEvent,
            campaignDataRepository.campaignDataEvent,
            updateLocalMessagesScheduler,
            proximityServiceStateUpdater,
            proximityServiceStateUpdateScheduler,
            beaconService,
            geofenceService,
            locationStream,
            ::getCurrentTimeSeconds,
            { isActivityResumed },
            { hasBluetoothLe() },
            ::getCurrentLocation
        )
    }

    private val beaconService: RaisableEventProximityService<BeaconRegion, BeaconEvent> by lazy {
        AltBeaconProximityService(context, GlobalScope, beaconMonitoringFilter, { hasBluetoothLe() })
    }

    private val locationStream: LocationStream by lazy {
        DefaultLocationStream(context)
    }

    private val locationRepository: LocationRepository by lazy {
        // The repository gets both a millisecond clock and a seconds clock.
        LocationRepositoryImpl(locationStream, { System.currentTimeMillis() }, ::getCurrentTimeSeconds)
    }

    private val beaconMonitoringFilter: BeaconMonitoringFilter by lazy {
        BeaconMonitoringFilter(::getCurrentTimeSeconds)
    }

    private val geofenceService: RaisableEventProximityService<Geofence, GeofenceEvent> by lazy {
        GeofencingProximityService(context, GlobalScope, geofenceMonitoringFilter, { isActivityResumed })
    }

    private val geofenceMonitoringFilter: GeofenceMonitoringFilter by lazy {
        GeofenceMonitoringFilter(::getCurrentTimeSeconds)
    }

    private val updateLocalMessagesScheduler: UpdateLocalMessagesScheduler by lazy {
        UpdateLocalMessagesSchedulerImpl(context)
    }

    private val proximityServiceStateUpdater: ProximityServiceStateUpdater by lazy {
        ProximityServiceStateUpdater(
            campaignDataRepository,
            beaconService,
            geofenceService,
            ::getCurrentTimeSeconds
        )
    }

    private val proximityServiceStateUpdateScheduler: ProximityServiceStateUpdateScheduler by lazy {
        ProximityServiceStateUpdateSchedulerImpl(
            context,
            campaignDataRepository,
            TimeSource(::getCurrentTimeSeconds)
        )
    }

    private val messageImageRepository: MessageImageRepository by lazy {
        MessageImageRepository(context)
    }

    private val messageUiHandler: MessageUiHandler by lazy {
        val notificationMessageUiHandler = NotificationMessageUiHandler(
            context,
            GlobalScope,
            10L,
            messageImageRepository::getImage
        )
        // The logging handler wraps the notification handler, so every shown message goes through
        // the log API first.
        LoggingMessageUiHandler(messageLogApi, notificationMessageUiHandler, GlobalScope)
    }

    private val messageLogApi: MessageLogApi by lazy {
        OkHttpMessageLogApi(
            communicateRequestCreator,
            communicateSessionRepository::getSession,
            ::getCurrentTimeSeconds
        )
    }

    private val database: DatabaseDriverHolder by lazy {
        // Creating the holder opens nothing; the driver is only created when
        // campaignDataRepository is first built.
        DatabaseDriverHolder(DatabaseDriverFactory(this))
    }

    private val messageApi: MessageApi by lazy {
        OkHttpMessageApi(
            GlobalScope,
            communicateRequestCreator,
            communicateSessionRepository::getSession
        )
    }

    private val communicateRequestCreator: CommunicateRequestCreator by lazy {
        CommunicateRequestCreator()
    }

    private val communicateSessionRepository: CommunicateSessionRepository by lazy {
        CommunicateSessionRepository()
    }

    private val campaignDataRepository: CachingCampaignDataRepository by lazy {
        // Opens the database on first use and keeps it in the holder
        val holder = database
        // A new driver is opened only when no schema is held. The driver is stored in the holder
        // before the schema is built so that reset() can close it.
        val messageDatabase = holder.schema ?: run {
            val driver = holder.driverFactory()
            holder.driver = driver
            Database(driver, Message.Adapter(JsonColumnAdapter(), ListColumnAdapter())).also {
                holder.schema = it
            }
        }
        CachingCampaignDataRepositoryImpl(
            GlobalScope,
            ::getCurrentTimeSeconds,
            LocalMessageDataSource(messageDatabase.messageQueries, ::getCurrentTimeSeconds),
            messageApi,
            14400L
        )
    }

    private val triggeredMessageRepository: TriggeredMessageRepository by lazy {
        TriggeredMessageRepositoryImpl(::getCurrentTimeSeconds)
    }

    private val bluetoothServiceStatusMonitor: BluetoothServiceStatusMonitor by lazy {
        BluetoothServiceStatusMonitor(
            context,
            { hasBluetoothLe() },
            bluetoothServiceStatusPrompter
        )
    }

    private val playServicesLocationServiceStatusPrompter: PlayServicesLocationServiceStatusPrompter by lazy {
        PlayServicesLocationServiceStatusPrompter(
            context,
            GlobalScope,
            { isActivityResumed },
            ::createAlertDialogBuilder,
            ::getActivityTracker
        )
    }

    private val bluetoothServiceStatusPrompter: BluetoothServiceStatusPrompter by lazy {
        BluetoothServiceStatusPrompter(
            context,
            GlobalScope,
            { isActivityResumed },
            ::createAlertDialogBuilder,
            ::getActivityTracker
        )
    }

    private val locationServiceStatusMonitor: LocationServiceStatusMonitor by lazy {
        LocationServiceStatusMonitor(
            context,
            GlobalScope,
            proximityServiceStateUpdater,
            playServicesLocationServiceStatusPrompter
        )
    }

    private val permissionRepository: PermissionRepository by lazy {
        PermissionRepository(context)
    }

    private val proximityPluginServiceStateManager: ProximityPluginServiceStateManager by lazy {
        // Building this manager touches campaignDataRepository, so the first getConfig() call also
        // opens the database.
        ProximityPluginServiceStateManager(context).also { manager ->
            KurogoApplication.getApplication().helloRequestCompleteEvent.subscribe {
                manager.onHelloRequestComplete()
            }
            campaignDataRepository.campaignDataEvent.subscribe {
                manager.onCampaignDataChanged(it)
            }
        }
    }

    override fun getConfig(): Config {
        return proximityPluginServiceStateManager
    }

    override fun openNotificationSettings(url: String) {
        // Does nothing before initialize() or while no activity is current.
        activityTracker?.run {
            currentActivity?.also {
                AppSettingsOpener.openUrlElseAppSettings(it, url)
            }
        }
    }

    override fun getStatusStream(): Event<Map<String, String>> {
        return KurogoApplication.getApplication().let {
            it.pushNotificationActionsEvent
        }
    }

    override fun setBleEnabled(enabled: Boolean) {
        if (enabled) {
            val bluetoothMonitor = bluetoothServiceStatusMonitor
            // compareAndSet lets only the first enable after a disable register the receiver. It
            // stays true when Bluetooth LE is unsupported, so the unavailable message appears once
            // per enable.
            if (bluetoothMonitor.isStarted.compareAndSet(false, true)) {
                if (bluetoothMonitor.isBluetoothLeSupported()) {
                    bluetoothMonitor.context.registerReceiver(bluetoothMonitor.receiver, bluetoothMonitor.intentFilter)
                    // The receiver only reacts to later changes, so the adapter's current state is
                    // checked once here.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
                        BluetoothServiceStatusMonitor.promptToEnableBluetooth(bluetoothMonitor.prompter)
                    }
                } else {
                    // Without Bluetooth LE, tell the user the service is unavailable
                    val prompter = bluetoothMonitor.prompter
                    // A dialog is shown only while the app is in the foreground; otherwise a
                    // notification is posted instead.
                    if (prompter.isAppInForeground()) {
                        // Dialogs must be shown on the main thread, so this hops to
                        // Dispatchers.Main.
                        prompter.scope.launch(Dispatchers.Main) {
                            prompter.showBluetoothUnavailableDialog()
                        }
                    } else {
                        val title = prompter.applicationContext.getString(
                            R.string.bluetooth_service_unavailable_notification_title
                        )
                        val message = prompter.applicationContext.getString(
                            R.string.bluetooth_service_unavailable_notification_message_format,
                            AppInfo.getApplicationName()
                        )
                        showNotification(
                            prompter.applicationContext,
                            Intent(),
                            0,
                            R.id.bluetooth_service_status_notification_id,
                            title,
                            message,
                            title
                        )
                    }
                }
            }
            val locationMonitor = locationServiceStatusMonitor
            if (locationMonitor.isStarted.compareAndSet(false, true)) {
                // Registered before the check so a change right after the check is still
                // delivered.
                locationMonitor.context.registerReceiver(locationMonitor.receiver, locationMonitor.intentFilter)
                locationMonitor.checkLocationServiceStatus()
            }
        } else {
            // Both monitors are marked stopped before unregistering, so the next enable registers
            // their receivers again.
            val bluetoothMonitor = bluetoothServiceStatusMonitor
            bluetoothMonitor.isStarted.set(false)
            bluetoothMonitor.context.unregisterReceiver(bluetoothMonitor.receiver)
            val locationMonitor = locationServiceStatusMonitor
            locationMonitor.isStarted.set(false)
            locationMonitor.context.unregisterReceiver(locationMonitor.receiver)
        }
    }

    /**
     * Closes the database driver and forgets the open database.
     */
    override fun reset() {
        // The holder is the lock, so closing the driver and clearing both fields happen as one
        // step.
        synchronized(database) {
            database.driver?.close()
            database.driver = null
            database.schema = null
        }
    }

    override fun getRxScheduler(): CoroutineScope {
        return GlobalScope
    }

    override fun initialize(application: Application) {
        synchronized(this) {
            // The lock and null check register only one lifecycle monitor, however often or
            // concurrently this is called.
            if (null == activityTracker) {
                activityTracker = ActivityLifecycleMonitor().also {
                    application.registerActivityLifecycleCallbacks(it)
                }
            }
        }
    }

    override fun setService(service: ProximityPluginService) {
        proximityPluginServiceStateManager.service = service
    }

    suspend fun createAlertDialogBuilder(): AlertDialog.Builder {
        val activityTracker = getActivityTracker()

        // Built on the activity, not the application context, because an AlertDialog needs an
        // activity window and theme.
        return AlertDialog.Builder(activityTracker)
    }

    suspend fun getActivityTracker(): AppCompatActivity {
        // initialize() must run first; otherwise the !! throws NullPointerException.
        return activityTracker!!.awaitActivity()
    }

    suspend fun getCurrentLocation(): Location? {
        // A cached location is returned at once; the call only suspends for a new fix when none is
        // cached.
        locationRepository.lastLocation?.also {
            return it
        }

        return locationRepository.awaitLocation()
    }

    override fun getMessageStore(): CampaignManager {
        return campaignManager
    }

    override fun getDataStore(): ProximityServiceStateUpdater {
        return proximityServiceStateUpdater
    }

    override fun getNotifier(): PermissionRepository {
        return permissionRepository
    }

    override fun getLocationSource(): PlayServicesLocationServiceStatusPrompter {
        return playServicesLocationServiceStatusPrompter
    }

    override fun getMessageRepository(): CachingCampaignDataRepository {
        return campaignDataRepository
    }

    override fun getCampaignStore(): RaisableEventProximityService<BeaconRegion, BeaconEvent> {
        return beaconService
    }

    override fun getEventStore(): RaisableEventProximityService<Geofence, GeofenceEvent> {
        return geofenceService
    }

    override fun getTimerControl(): ProximityServiceStateUpdateScheduler {
        return proximityServiceStateUpdateScheduler
    }

    private fun getCurrentTimeSeconds(): Long {
        // Integer division truncates toward zero, for example 12_999 ms becomes 12 s.
        return System.currentTimeMillis() / 1000
    }

    private val isActivityResumed: Boolean
        get() = activityTracker?.resumed ?: false

    private fun hasBluetoothLe(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    override fun getStringResourceProvider(): BluetoothServiceStatusPrompter {
        return bluetoothServiceStatusPrompter
    }

    companion object
}
