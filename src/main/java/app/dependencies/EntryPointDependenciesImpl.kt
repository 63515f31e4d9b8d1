/*
 * Assembles the proximity-messaging object graph behind EntryPointDependencies, building each
 * collaborator lazily, so nothing exists until an interface method or another lazy value first
 * reads it. The beacon and geofence services, campaign repository, schedulers and status prompters
 * share GlobalScope, one epoch-seconds clock and the activity tracker set by initialize().
 * Triggered messages pass from the MessageTriggerController into handleTriggeredMessages, which
 * shows them and records their trigger times. setBleEnabled() turns the Bluetooth and location
 * broadcast receivers on or off, and reset() closes the SQLite driver. initialize() must run
 * before anything asks for the current activity, because that path dereferences the tracker.
 */
package app.dependencies

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.beacon.PluginServiceRunner
import app.beacon.MessageStoringHandler
import app.beacon.ProximityPluginServiceHolder
import app.beacon.altbeacon.AltBeaconProximityService
import app.beacon.common.EventPayload
import app.beacon.common.BeaconMonitoringFilter
import app.beacon.common.Beacon
import app.beacon.campaign.MessageTriggerController
import app.beacon.campaign.ProximityServiceStateUpdater
import app.beacon.campaign.ObservableProximityService
import app.database.adapter.DatabaseDriverHolder
import app.campaign.db.GeofenceDatabaseImpl
import app.beacon.store.MessageTable
import app.geofence.model.GeofenceWithConfig
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceMonitoringFilter
import app.messages.MessageFetcher
import app.messages.MessageHandler
import app.campaign.repository.CampaignDataRepository
import app.campaign.repository.CachingCampaignDataRepositoryImpl
import app.campaign.repository.SqlDelightCampaignDataRepository
import app.campaign.repository.MessageDao
import com.squareup.sqldelight.EnumColumnAdapter
import com.squareup.sqldelight.android.AndroidSqliteDriver
import app.timer.Timer
import app.timer.TimeSource
import app.alarm.scheduling.UpdateLocalMessagesScheduler
import app.devicestatus.BluetoothServiceStatusMonitor
import app.devicestatus.BluetoothServiceStatusPrompter
import app.devicestatus.LocationServiceStatusMonitor
import app.devicestatus.PlayServicesStatusPrompter
import app.error.playservices.PlayServicesGeofenceService
import beacon.http.OkHttpMessageApi
import beacon.http.OkHttpMessageLogApi
import beacon.framework.ActivityLifecycleMonitor
import beacon.framework.getActivity
import beacon.notification.MessageUiHandler
import beacon.notification.NotificationMessageUiHandler
import beacon.permissions.PermissionRepository
import app.message.GlideHolder
import app.message.MessageTimestampStore
import app.alarm.scheduling.ProximityServiceStateUpdateSchedulerImpl
import app.beacon.showNotification
import app.message.model.Message
import com.welbemex.beacon.ProximityPluginService
import com.welbemex.beacon.dependencies.EntryPointDependencies
import edu.psu.pennstatego.R
import java.text.DateFormat
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.communicate.CommunicateRequestFactory
import app.communicate.CommunicateSessionRepository
import app.extensions.config.AppConfig
import app.listener.ListenerRegistry
import app.location3.LocationStreamSelector
import app.location3.LastLocationSource
import app.location3.LocationCache
import app.location3.LocationStream
import app.beacon.AppSettingsOpener
import welbemex.kurogo.application.KurogoApplication

/**
 * The lazy properties reference one another freely, and each resolves its dependencies on first
 * access. The references must not form a cycle, or a lazy initializer would re-enter itself.
 */
internal class EntryPointDependenciesImpl(
    private val context: Context
) : EntryPointDependencies {
    /**
     * Set once, under a lock on this object, by initialize(). While it is null, isActivityResumed
     * reads false and openNotificationSettings does nothing.
     */
    private var activityTracker: ActivityLifecycleMonitor? = null

    /**
     * A date-only format in the default locale's style, with its time zone fixed to UTC instead of
     * the device zone.
     */
    val dateFormat: DateFormat by lazy {
        DateFormat.getDateInstance().apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    /**
     * Building this controller pulls in most other lazy values, so the first
     * getMessageTriggerController() call creates the beacon and geofence services, the repository
     * and the schedulers. Activity state, the clock and Bluetooth LE support are passed as
     * functions, so they are read afresh on each use rather than captured once.
     */
    private val campaignManager: MessageTriggerController by lazy {
        MessageTriggerController(
            GlobalScope,
            campaignDataRepository,
            triggeredMessageRepository,
            KurogoApplication.getApplication().helloRequestCompleteEvent,
            campaignDataRepository.messageFlow,
            campaignDataRepository.errorFlow,
            updateLocalMessagesScheduler,
            proximityServiceStateUpdater,
            proximityServiceStateUpdateScheduler,
            beaconService,
            geofenceService,
            locationStream,
            { isActivityResumed },
            ::getCurrentTimeSeconds,
            ::handleTriggeredMessages,
            { hasBluetoothLe() }
        )
    }

    private val beaconService: ObservableProximityService<Beacon, EventPayload> by lazy {
        // Bluetooth LE support is passed as a function, so each check queries the package manager
        // again.
        AltBeaconProximityService(context, GlobalScope, beaconMonitoringFilter, { hasBluetoothLe() })
    }

    private val locationStream: LocationStream by lazy {
        // One stream instance is shared by the trigger controller and the location cache, so both
        // observe the same source.
        LocationStreamSelector(context)
    }

    private val locationRepository: LastLocationSource by lazy {
        // The last location is kept in the "beacon_location" preferences.
        LocationCache(locationStream, { AppConfig.getSharedPreferences("beacon_location") }, ::getCurrentTimeSeconds)
    }

    private val beaconMonitoringFilter: BeaconMonitoringFilter by lazy {
        // The filter gets its location through getCurrentLocation, which returns the cached fix or
        // suspends until one arrives.
        BeaconMonitoringFilter { getCurrentLocation()!! }
    }

    private val geofenceService: ObservableProximityService<GeofenceWithConfig, GeofenceEventPayload> by lazy {
        // Uses the same scope and clock as the beacon service, and its filter follows the same
        // location path.
        PlayServicesGeofenceService(context, GlobalScope, geofenceMonitoringFilter, ::getCurrentTimeSeconds)
    }

    private val geofenceMonitoringFilter: GeofenceMonitoringFilter by lazy {
        GeofenceMonitoringFilter { getCurrentLocation()!! }
    }

    private val updateLocalMessagesScheduler: UpdateLocalMessagesScheduler by lazy {
        UpdateLocalMessagesScheduler(context)
    }

    private val proximityServiceStateUpdater: ProximityServiceStateUpdater by lazy {
        // A single instance serves the trigger controller, the location status monitor and
        // getServiceStateUpdater(), so all three act on the same beacon and geofence services.
        ProximityServiceStateUpdater(
            campaignDataRepository,
            beaconService,
            geofenceService,
            ::getCurrentTimeSeconds
        )
    }

    private val proximityServiceStateUpdateScheduler: Timer by lazy {
        // TimeSource wraps the same seconds clock, so scheduled times use the unit the repository
        // and services use.
        ProximityServiceStateUpdateSchedulerImpl(
            context,
            campaignDataRepository,
            TimeSource(::getCurrentTimeSeconds)
        )
    }

    private val messageImageRepository: GlideHolder by lazy {
        GlideHolder(context)
    }

    private val messageUiHandler: MessageUiHandler by lazy {
        val notificationMessageUiHandler = NotificationMessageUiHandler(
            context,
            GlobalScope,
            10L,
            DownloadImageRef(messageImageRepository)
        )
        // The logging handler wraps the notification handler, so every shown message is then also
        // logged through the log API.
        MessageStoringHandler(messageLogApi, notificationMessageUiHandler, GlobalScope)
    }

    /**
     * Shares the request factory and the session-data getter with messageApi, so fetch and log
     * calls send the same session data.
     */
    private val messageLogApi: MessageHandler by lazy {
        OkHttpMessageLogApi(
            communicateRequestCreator,
            communicateSessionRepository::getCurrentCommunicateSessionData,
            CurrentUtcDateRef(this)
        )
    }

    private val database: DatabaseDriverHolder by lazy {
        // reset() locks on this holder and clears its driver and messageDatabase fields.
        DatabaseDriverHolder { AndroidSqliteDriver(GeofenceDatabaseImpl.Schema, context, "campaign.db") }
    }

    private val messageApi: MessageFetcher by lazy {
        OkHttpMessageApi(
            GlobalScope,
            communicateRequestCreator,
            communicateSessionRepository::getCurrentCommunicateSessionData
        )
    }

    private val communicateRequestCreator: CommunicateRequestFactory by lazy {
        CommunicateRequestFactory()
    }

    private val communicateSessionRepository: CommunicateSessionRepository by lazy {
        // The end of the register (hello) request is reported as property change 2, which wakes
        // getCurrentCommunicateSessionData.
        CommunicateSessionRepository(
            AppConfig.getSharedPreferences("app_config"),
            ::getCurrentTimeSeconds
        ) {
            // The lambda reads communicateSessionRepository inside that property's own
            // initializer. This works only because the lambda runs after construction has
            // finished.
            KurogoApplication.getApplication().makeHelloRequest {
                communicateSessionRepository.notifyPropertyChanged(2)
            }
        }
    }

    private val campaignDataRepository: CampaignDataRepository by lazy {
        // Opens the database on first use and keeps it in the holder
        val holder = database
        // The database runs through the holder, which opens the driver on first use and keeps it
        // where reset() can close it.
        val messageDatabase = holder.messageDatabase ?: run {
            // Both enum columns use SQLDelight's EnumColumnAdapter, which stores enum values by
            // their names.
            GeofenceDatabaseImpl(holder, MessageTable.TypeAdapters(EnumColumnAdapter(), EnumColumnAdapter())).also {
                // Storing the wrapper back in the holder lets a later build reuse it instead of
                // creating a second one.
                holder.messageDatabase = it
            }
        }
        // The local SQLDelight store gets the same clock as the caching layer, so both compare
        // times in identical epoch seconds. messageApi is the remote source.
        CachingCampaignDataRepositoryImpl(
            GlobalScope,
            ::getCurrentTimeSeconds,
            SqlDelightCampaignDataRepository(messageDatabase.queries, ::getCurrentTimeSeconds),
            messageApi,
            14400L
        )
    }

    private val triggeredMessageRepository: MessageDao by lazy {
        // The trigger controller receives this same instance, and handleTriggeredMessages writes
        // trigger times into it.
        MessageTimestampStore(::getCurrentTimeSeconds)
    }

    private val bluetoothServiceStatusMonitor: BluetoothServiceStatusMonitor by lazy {
        // Holds the prompter, which setBleEnabled reaches through bluetoothServiceStatusMonitor to
        // prompt or notify.
        BluetoothServiceStatusMonitor(
            context,
            { hasBluetoothLe() },
            bluetoothServiceStatusPrompter
        )
    }

    private val playServicesLocationServiceStatusPrompter: PlayServicesStatusPrompter by lazy {
        // Receives the resumed-state check and suspend functions for the current activity and for
        // a dialog builder. Both of those functions need initialize() to have run.
        PlayServicesStatusPrompter(
            context,
            GlobalScope,
            { isActivityResumed },
            ::getCurrentActivity,
            ::createAlertDialogBuilder
        )
    }

    private val bluetoothServiceStatusPrompter: BluetoothServiceStatusPrompter by lazy {
        // Built with the same inputs as the Play Services prompter, so both depend on the activity
        // tracker in the same way.
        BluetoothServiceStatusPrompter(
            context,
            GlobalScope,
            { isActivityResumed },
            ::getCurrentActivity,
            ::createAlertDialogBuilder
        )
    }

    private val locationServiceStatusMonitor: LocationServiceStatusMonitor by lazy {
        // Receives the shared proximityServiceStateUpdater and the Play Services prompter.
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

    private val proximityPluginServiceStateManager: ProximityPluginServiceHolder by lazy {
        // Building this manager touches campaignDataRepository, so the first getPluginServiceRunner() call also
        // opens the database.
        ProximityPluginServiceHolder(context).also { manager ->
            KurogoApplication.getApplication().helloRequestCompleteEvent.addListener {
                manager.onHelloRequestComplete()
            }
            campaignDataRepository.messageFlow.addListener {
                manager.onCampaignDataChanged(it)
            }
        }
    }

    override fun getPluginServiceRunner(): PluginServiceRunner {
        return proximityPluginServiceStateManager
    }

    override fun openNotificationSettings(url: String) {
        // Does nothing before initialize() or while the tracker reports no current activity.
        activityTracker?.run {
            currentActivity?.also {
                AppSettingsOpener.openUrlElseAppSettings(it, url)
            }
        }
    }

    override fun getStatusStream(): ListenerRegistry<Map<String, String>> {
        return KurogoApplication.getApplication().pushNotificationActionsEvent
    }

    override fun setBleEnabled(enabled: Boolean) {
        if (enabled) {
            val bluetoothMonitor = bluetoothServiceStatusMonitor
            // compareAndSet(false, true) succeeds only for the first enable, so two enable calls
            // in a row register the receiver once.
            if (bluetoothMonitor.receiverRegistered.compareAndSet(false, true)) {
                // Without Bluetooth LE the receiver is never registered, yet the flag stays true.
                // That is why disabling checks availability again before unregistering.
                if (bluetoothMonitor.isBluetoothAvailable()) {
                    bluetoothMonitor.appContext.registerReceiver(bluetoothMonitor.broadcastReceiver, bluetoothMonitor.intentFilter)
                    // The default adapter is read only after isBluetoothAvailable() has returned
                    // true.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled) {
                        // The call runs with the monitor's companion object as receiver.
                        with(BluetoothServiceStatusMonitor) { bluetoothMonitor.bluetoothServiceStatusPrompter.promptForBluetooth() }
                    }
                } else {
                    // Without Bluetooth LE, tell the user the service is unavailable
                    val prompter = bluetoothMonitor.bluetoothServiceStatusPrompter
                    // In the foreground a dialog is shown on the main dispatcher. Otherwise a
                    // notification with a fixed id carries the same message.
                    if (prompter.isApplicationInForeground()) {
                        prompter.coroutineScope.launch(Dispatchers.Main) {
                            prompter.showDialogBluetoothNotSupported()
                        }
                    } else {
                        val title = prompter.applicationContext.getString(
                            R.string.bluetooth_service_unavailable_notification_title
                        )
                        val message = prompter.applicationContext.getString(
                            R.string.bluetooth_service_unavailable_notification_message_format,
                            AppConfig.getApplicationName()
                        )
                        // Passes an empty Intent and request code 0, with the title also used as
                        // the third text argument.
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
            // Registering the receiver and making the first location update request happen
            // together, once per enabled period.
            if (locationMonitor.registrationFlag.compareAndSet(false, true)) {
                locationMonitor.context.registerReceiver(locationMonitor.broadcastReceiver, locationMonitor.intentFilter)
                locationMonitor.requestLocationUpdates()
            }
        } else {
            // Both monitors are marked stopped before unregistering, so the next enable registers
            // their receivers again. Only a receiver that was registered is unregistered.
            val bluetoothMonitor = bluetoothServiceStatusMonitor
            // getAndSet(false) clears the flag and reports its old value, so a second disable
            // unregisters nothing. The availability check mirrors enable, which registers only
            // when Bluetooth LE is available.
            if (bluetoothMonitor.receiverRegistered.getAndSet(false) && bluetoothMonitor.isBluetoothAvailable()) {
                bluetoothMonitor.appContext.unregisterReceiver(bluetoothMonitor.broadcastReceiver)
            }
            val locationMonitor = locationServiceStatusMonitor
            // Clears the location flag first, so a later enable registers the receiver and
            // requests updates again.
            if (locationMonitor.registrationFlag.getAndSet(false)) {
                locationMonitor.context.unregisterReceiver(locationMonitor.broadcastReceiver)
            }
        }
    }

    /**
     * Closes the database driver and forgets the open database.
     */
    override fun reset() {
        // campaignDataRepository is not rebuilt here and keeps the queries object it received when
        // it was built.
        synchronized(database) {
            database.driver?.close()
            database.driver = null
            database.messageDatabase = null
        }
    }

    /**
     * Every collaborator built here runs in GlobalScope, so callers share that scope.
     */
    override fun getApplicationCoroutineScope(): CoroutineScope {
        return GlobalScope
    }

    override fun initialize(application: Application) {
        // The lock and the null check let repeated initialize() calls register the lifecycle
        // callbacks only once.
        synchronized(this) {
            if (null == activityTracker) {
                activityTracker = ActivityLifecycleMonitor().also {
                    application.registerActivityLifecycleCallbacks(it)
                }
            }
        }
    }

    override fun setService(service: ProximityPluginService) {
        // Reading the holder builds it on first access, which also builds the campaign repository
        // and registers the holder's listeners.
        proximityPluginServiceStateManager.proximityPluginService = service
    }

    suspend fun createAlertDialogBuilder(): AlertDialog.Builder {
        // Builds the dialog on the activity from getCurrentActivity, so it inherits that call's
        // requirement that initialize() has run.
        val activity = getCurrentActivity()

        return AlertDialog.Builder(activity)
    }

    suspend fun getCurrentActivity(): AppCompatActivity {
        // Requires initialize() to have set activityTracker first.
        return activityTracker!!.getActivity()
    }

    suspend fun getCurrentLocation(): Location? {
        // Returns the cached fix at once when there is one, and only otherwise suspends on
        // awaitLocation.
        locationRepository.lastLocation?.also {
            return it
        }

        return locationRepository.awaitLocation()
    }

    override fun getMessageTriggerController(): MessageTriggerController {
        return campaignManager
    }

    override fun getServiceStateUpdater(): ProximityServiceStateUpdater {
        return proximityServiceStateUpdater
    }

    override fun getLocationPermissionRepository(): PermissionRepository {
        return permissionRepository
    }

    override fun getPlayServicesStatusPrompter(): PlayServicesStatusPrompter {
        return playServicesLocationServiceStatusPrompter
    }

    override fun getMessageRepository(): CampaignDataRepository {
        return campaignDataRepository
    }

    override fun observableService(): ObservableProximityService<Beacon, EventPayload> {
        return beaconService
    }

    override fun getGeofenceProximityService(): ObservableProximityService<GeofenceWithConfig, GeofenceEventPayload> {
        return geofenceService
    }

    override fun getTimerControl(): Timer {
        return proximityServiceStateUpdateScheduler
    }

    private fun getCurrentTimeSeconds(): Long {
        // Integer division truncates to whole seconds, e.g. 1_700_000_123_999 ms gives
        // 1_700_000_123.
        return System.currentTimeMillis() / 1000
    }

    /**
     * Reads false before initialize() has run.
     */
    private val isActivityResumed: Boolean
        get() = activityTracker?.resumed ?: false

    private fun hasBluetoothLe(): Boolean {
        // Checked on each call from the device's declared system features.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    override fun getBluetoothStatusPrompter(): BluetoothServiceStatusPrompter {
        return bluetoothServiceStatusPrompter
    }

    /**
     * Shows each triggered message through the message UI handler and records the time it was
     * triggered.
     */
    private fun handleTriggeredMessages(messages: Collection<Message>) {
        // Every message is displayed first, then the trigger times for the whole collection are
        // recorded in one call. An empty collection shows nothing.
        messages.forEach { messageUiHandler.displayMessage(it) }
        triggeredMessageRepository.recordTriggerTimes(messages)
    }

    companion object {
        /**
         * Lets other code read the private resumed-state property through an instance.
         */
        fun isActivityInForeground(dependencies: EntryPointDependenciesImpl): Boolean =
            dependencies.isActivityResumed
    }
}
