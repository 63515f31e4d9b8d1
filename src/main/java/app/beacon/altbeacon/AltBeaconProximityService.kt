package app.beacon.altbeacon

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.beacon.campaign.ObservableProximityService
import app.beacon.common.Beacon
import app.beacon.common.BeaconMonitoringFilter
import app.beacon.common.EventPayload
import app.beacon.common.MonitorEventPayload
import app.beacon.common.MonitorEventPayload.EventType
import app.beacon.common.Region
import app.beacon.logDebug
import app.beacon.toBeaconRegion
import app.beacon.toRegion
import app.extensions.ExtensionsKt
import app.listener.CallbackList
import app.listener.Publisher
import app.extensions.config.AppConfig
import edu.psu.pennstatego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import welbemex.kurogo.application.KurogoApplication
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser

/**
 * Uses the BeaconManager from the Android Beacon Library to listen to nearby beacons.
 * The specific beacons, or regions, to monitor are defined submitting the set of them on
 * the method [setItems], which is the starting point.
 *
 * This class should keep track of the regions to monitor, bind with the actual BeaconManager,
 * register the broadcast receiver and unregister the former on [stop].
 */
class AltBeaconProximityService(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val beaconMonitoringFilter: BeaconMonitoringFilter,
    private val isBleAvailable: () -> Boolean,
) : ObservableProximityService<Beacon, EventPayload> {
    /**
     * The application context is kept, so no shorter-lived context is held by this service.
     */
    private val appContext = context.applicationContext

    // The consumer bound to the beacon manager
    private var serviceBinder: BeaconConsumer? = null

    // The coroutine in charge of the beacon manager and its service connection
    internal var scanJob: Job? = null

    private val monitorEvents: Publisher<EventPayload> = CallbackList()
    /**
     * Guarded by synchronizing on the set itself, in setItems and on service connect.
     */
    private val monitoredRegions: MutableCollection<Region> = mutableSetOf()

    override fun events(): Publisher<EventPayload> = monitorEvents

    private val beaconManager by lazy {
        BeaconManager.getInstanceForApplication(appContext).apply {
            beaconParsers.apply {
                add(
                    BeaconParser().setBeaconLayout(
                        "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24",
                    ),
                )
                add(
                    BeaconParser().setBeaconLayout(
                        BeaconParser.EDDYSTONE_UID_LAYOUT,
                    ),
                )
                add(
                    BeaconParser().setBeaconLayout(
                        BeaconParser.EDDYSTONE_URL_LAYOUT,
                    ),
                )
                add(
                    BeaconParser().setBeaconLayout(
                        BeaconParser.EDDYSTONE_TLM_LAYOUT,
                    ),
                )
            }
        }
    }

    override suspend fun awaitUpdate() {
        // Returns immediately; this service has no pending update to wait for.
        return
    }

    private val broadcastReceiver by lazy { BeaconRangingReceiver() }

    /*
     * Updates the set of beacons to monitor with the currently registered beacons and starts
     * the corresponding monitored and ranged regions, removing the regions that do not correspond
     * anymore.
     */
    override fun setItems(items: Collection<Beacon>) {
        logDebug(this, "update() with ${items.size} beacon(s)")

        coroutineScope.launch {
            // Region id joins the three identifiers with dashes, e.g. uuid "U", major "1" and
            // minor "2" give "U-1-2".
            val regions =
                beaconMonitoringFilter
                    .getFilteredBeacons(items)
                    .map { beacon ->
                        Region(
                            id = beacon.uuid + "-" + beacon.majorIdentifier + "-" + beacon.minorIdentifier,
                            beaconUuid = beacon.uuid,
                            beaconMajorId = beacon.majorIdentifier,
                            beaconMinorId = beacon.minorIdentifier,
                        )
                    }.toList()

            synchronized(monitoredRegions) {
                // Set differences against the current set, e.g. monitored {A, B} and new {B, C}
                // give toAdd {C} and toRemove {A}, so B keeps running untouched.
                val toAdd = regions.minus(monitoredRegions.intersect(regions))
                val toRemove = monitoredRegions.minus(regions.intersect(monitoredRegions))

                // The set is replaced before starting and stopping, inside the same lock that
                // onBeaconServiceConnect takes, so a connect never sees a half-updated set.
                monitoredRegions.clear()
                monitoredRegions.addAll(regions)

                // Removed regions stop both monitoring and ranging, because ranging is started
                // separately on ENTER events and would otherwise keep running.
                stopMonitoring(toRemove)
                stopRangingAll(toRemove)

                startMonitoring(toAdd)
            }

            // When filtering leaves no regions, everything is torn down rather than keeping an
            // idle binding.
            if (regions.isNotEmpty()) {
                // Waits for the launched bind to finish. There is nothing to wait for when
                // startScanning returns null (no BLE, or already bound).
                startScanning()?.join()
            } else {
                stop()
            }
        }
    }

    private val foregroundServiceNotificationId = R.id.beacon_foreground_service_notification
    private val foregroundServiceNotification by lazy {
        // Create the notification.
        val notificationText = appContext.getString(R.string.beacon_foreground_notification_message_format, AppConfig.getApplicationName())
        val notificationBuilder =
            ExtensionsKt.createNotificationBuilder(
                appContext,
                appContext.getString(R.string.proximity_foreground_notification_channel_id),
                appContext.getString(R.string.proximity_foreground_notification_channel_name),
                NotificationManagerCompat.IMPORTANCE_NONE,
                false,
            ).apply {
                // Ongoing, so the user cannot swipe it away while foreground scanning runs.
                setOngoing(true)
                setCategory(Notification.CATEGORY_SERVICE)
                setContentText(notificationText)
                setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
            }

        notificationBuilder.build()
    }

    /**
     * Starts the beacon scanning: registers the broadcast receiver, enables the foreground
     * service scanning and binds a consumer to the beacon manager.
     */
    private fun startScanning(): Job? =
        synchronized(this) {
            logDebug(this, "start()")
            if (!isBleAvailable()) {
                logDebug(this, "Device does not support BLE")
                return@synchronized null
            }

            // Already bound: the receiver and foreground scanning are not set up a second time.
            if (serviceBinder != null) {
                return@synchronized null
            }

            val serviceBinder =
                object : BeaconConsumer {
                    override fun unbindService(serviceConnection: ServiceConnection) {
                        appContext.unbindService(serviceConnection)
                        // Decrements the shared bound-service count that bindService increments,
                        // keeping the two balanced.
                        KurogoApplication.boundServiceCount--
                    }

                    override fun onBeaconServiceConnect() {
                        synchronized(monitoredRegions) {
                            // A listener is added on every service connect and starts monitoring
                            // the full current set, not just the last additions.
                            monitorEvents.addListener(MonitorEventForwarder(this@AltBeaconProximityService))
                            startMonitoring(monitoredRegions)
                        }
                    }

                    override fun bindService(
                        intent: Intent,
                        serviceConnection: ServiceConnection,
                        bindFlags: Int,
                    ): Boolean {
                        KurogoApplication.boundServiceCount++
                        return appContext.bindService(intent, serviceConnection, bindFlags)
                    }

                    override fun getApplicationContext(): Context = this@AltBeaconProximityService.appContext
                }

            // Held at once, so a second start before the bind below runs registers nothing again.
            this.serviceBinder = serviceBinder

            val beaconRangingFilter = IntentFilter()

            // Registered with LocalBroadcastManager, so only in-process broadcasts reach the
            // receiver.
            beaconRangingFilter.addAction("org.altbeacon.beacon.monitor_notification")
            beaconRangingFilter.addAction("org.altbeacon.beacon.range_notification")
            LocalBroadcastManager.getInstance(appContext).registerReceiver(broadcastReceiver, beaconRangingFilter)

            // Foreground service scanning and the scan job setting are configured here, before
            // bind runs in the launched job below.
            beaconManager.enableForegroundServiceScanning(foregroundServiceNotification, foregroundServiceNotificationId)
            // Scanning then runs in the foreground service instead of through scheduled jobs.
            beaconManager.setEnableScheduledScanJobs(false)

            // An existing scan job is reused
            var scanJob = this.scanJob
            // An existing job is returned as is, and the completion handler is attached to it again
            // below.
            if (scanJob == null) {
                scanJob =
                    synchronized(this) {
                        coroutineScope.launch {
                            // The field is set just before bind so that stop() can unbind this
                            // consumer.
                            this@AltBeaconProximityService.serviceBinder = serviceBinder
                            beaconManager.bind(serviceBinder)
                        }
                    }
                this.scanJob = scanJob
            }
            scanJob.invokeOnCompletion(MonitorErrorHandler(this))
            scanJob
        }

    /**
     * Processes the monitoring events received by the BeaconManager and starts ranging enter
     * regions, indicating that a beacon is inside the region. On the contrary, stops ranging exit
     * regions.
     */
    internal fun onMonitorEvent(event: EventPayload) {
        if (event is MonitorEventPayload) {
            logDebug(this, "Monitoring event: region ${event.region.id} - type: ${event.eventType}")

            when (event.eventType) {
                EventType.INSIDE -> {
                    // INSIDE (entering) starts ranging the region, and OUTSIDE (exiting) stops it.
                    beaconManager.startRangingBeaconsInRegion(event.region.toBeaconRegion())
                }
                EventType.OUTSIDE -> {
                    stopRangingRegion(event.region)
                }
            }
        }
    }

    private fun stopRangingRegion(region: Region) {
        beaconManager.stopRangingBeaconsInRegion(region.toBeaconRegion())
    }

    /**
     * Starts monitoring the provided set of monitoredRegions.
     * This method should not receive the regions to stop.
     */
    private fun startMonitoring(regions: Collection<Region>) {
        regions.forEach { beaconManager.startMonitoringBeaconsInRegion(it.toBeaconRegion()) }
    }

    /**
     * Stops monitoring the provided set of monitoredRegions.
     * This method should not receive the active regions of the proximity service.
     */
    private fun stopMonitoring(regions: Collection<Region>) {
        regions.forEach { beaconManager.stopMonitoringBeaconsInRegion(it.toBeaconRegion()) }
    }

    /**
     * Stops sending range notifications for the provided set of regions.
     */
    private fun stopRangingAll(regions: Collection<Region>) {
        regions.forEach { stopRangingRegion(it) }
    }

    /**
     * Clears all monitored regions and beacons being ranged, then unregisters the broadcast
     * receiver and stops the monitoring in the beacon manager. It holds the lock startScanning
     * takes, so a start never sees the consumer of a stop that is still unbinding it.
     */
    @Synchronized
    override fun stop() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(broadcastReceiver)

        monitorEvents.removeListener(MonitorEventForwarder(this))

        // Uses the manager's own monitored and ranged lists rather than monitoredRegions, so every
        // region the manager holds is stopped.
        stopMonitoring(beaconManager.monitoredRegions.map { it.toRegion() })
        stopRangingAll(beaconManager.rangedRegions.map { it.toRegion() })
        // If no consumer was ever bound, this returns early, after the receiver and regions have
        // already been cleared.
        beaconManager.unbind(serviceBinder ?: return)

        serviceBinder = null
    }
}
