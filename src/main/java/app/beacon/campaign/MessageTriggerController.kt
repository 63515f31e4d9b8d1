package app.beacon.campaign

import android.location.Location
import app.beacon.common.Beacon
import app.beacon.common.EventPayload
import app.beacon.logDebug
import app.beacon.logError
import app.campaign.repository.CampaignDataRepository
import app.campaign.repository.MessageDao
import app.geofence.error.GeofenceException
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceWithConfig
import app.listener.ListenerRegistry
import app.location3.LocationStream
import app.message.model.Message
import app.timer.Timer
import app.timer.TimerCallback
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Controller class that listens to geofence and BLE beacon events and updates them
 * @param coroutineScope scope in which coroutines are launched
 * @param campaignDataRepository source of campaign messages
 * @param messagesUpdatedEvent listener notifies when new messages were received
 * @param fetchMessagesErrorEvent listener notifies when fetching messages from the endpoint failed.
 * @param updateLocalMessagesScheduler schedules updating messages from the remote service
 * @param proximityServiceStateUpdater changes beacon / geofence subscriptions
 * @param proximityServiceStateUpdateScheduler schedules subscription changes
 * @param beaconService monitors beacons
 * @param geofenceService monitors geofences
 * @param isAppRunningInForeground whether app is on the foreground or background
 *
 */
internal class MessageTriggerController(
    private val coroutineScope: CoroutineScope,
    val campaignDataRepository: CampaignDataRepository,
    private val triggeredMessageRepository: MessageDao,
    private val messageDataInvalidEvent: ListenerRegistry<Unit>,
    private val messagesUpdatedEvent: ListenerRegistry<Collection<Message>>,
    private val fetchMessagesErrorEvent: ListenerRegistry<GeofenceException>,
    private val updateLocalMessagesScheduler: TimerCallback,
    val proximityServiceStateUpdater: ProximityServiceStateUpdater,
    val proximityServiceStateUpdateScheduler: Timer,
    private val beaconService: ProximityMonitor<Beacon, EventPayload>,
    private val geofenceService: ProximityMonitor<GeofenceWithConfig, GeofenceEventPayload>,
    private val locationStream: LocationStream,
    private val isAppRunningInForeground: () -> Boolean,
    private val getCurrentTimestampSeconds: () -> Long,
    private val handleMessages: ((Collection<Message>) -> Unit),
    private val isBleAvailable: () -> Boolean
) {
    /**
     * Guards the one-time setup in start(), so repeated calls do not subscribe the beacon,
     * geofence and data-invalid handlers twice.
     */
    private val started = atomic(false)
    private var beaconEventHandler: ((EventPayload) -> Unit)? = null
    private var geofenceEventHandler: ((GeofenceEventPayload) -> Unit)? = null

    /**
     * Called in the event of an error when messages fail to fetch.
     */
    private fun onFetchMessagesError(error: GeofenceException) {
        logError(this, "Error fetching messages: ${error.message}", null)
        // client errors stop the controller, any other error retries after an hour
        when (error.code) {
            in 400..499 -> stop()
            else -> updateLocalMessagesScheduler.schedule(getCurrentTimestampSeconds() + 3600L)
        }
    }

    /**
     * Called when new messages are fetched from the remote service.
     */
    private fun onUpdateMessages(messages: Collection<Message>) {
        // Receiving messages starts the controller again after stop(), for example after a 4xx
        // fetch error. The started flag keeps monitoring from being set up twice.
        start()
        // The trigger times are pruned before the update is launched, so the subscription update
        // always runs after the stored times match the new messages.
        triggeredMessageRepository.retainAll(messages)
        coroutineScope.launch { onUpdateMessages() }
        // next update in four hours
        updateLocalMessagesScheduler.schedule(getCurrentTimestampSeconds() + 14400L)
    }

    /**
     * Any location change re-runs the subscription update asynchronously. The location itself is
     * not used.
     */
    private fun onChangeLocation(location: Location) {
        coroutineScope.launch { onChangeLocation() }
    }

    /**
     * The Unit parameter is only there to match the listener type.
     */
    private fun onMessageDataInvalid(unit: Unit) {
        coroutineScope.launch { onMessageDataInvalid() }
    }

    /**
     * Messages read by the controller itself re-run the subscription update; new messages from
     * the remote service still arrive through messagesUpdatedEvent.
     */
    internal suspend fun Collection<Message>.handleMessagesUpdate() = proximityServiceStateUpdater.update()

    /**
     * Start the controller so that it starts listening to geofence and beacon updates
     */
    fun start() {
        logDebug(this, "start()")

        messagesUpdatedEvent.addListener(::onUpdateMessages)

        fetchMessagesErrorEvent.addListener(::onFetchMessagesError)

        locationStream.addListener(::onChangeLocation)

        // The lock pairs with the one in stop(), so setup and teardown of the handlers never
        // interleave.
        synchronized(this) {

            // Controller must not be started
            if (started.compareAndSet(expect = false, update = true)) {
                // Beacon monitoring is skipped when BLE is unavailable. Geofence monitoring still
                // starts.
                startBeaconMonitoring()
                val geofenceEventHandler =
                    GeofenceEventHandler(
                        campaignDataRepository,
                        coroutineScope,
                        getCurrentTimestampSeconds,
                        isAppRunningInForeground,
                        LastTriggerTimestampReference(triggeredMessageRepository),
                        handleMessages
                    )
                // The same instance is kept so stop() can remove exactly this listener.
                this.geofenceEventHandler = geofenceEventHandler
                geofenceService.events().addListener(geofenceEventHandler)
                messageDataInvalidEvent.addListener(::onMessageDataInvalid)
            }
        }
    }

    /**
     * The messagesUpdatedEvent listener stays registered, so a later message update restarts the
     * controller.
     */
    fun stop() {
        fetchMessagesErrorEvent.removeListener(::onFetchMessagesError)

        locationStream.removeListener(::onChangeLocation)

        synchronized(this) {
            // Pending subscription updates and the scheduled message refresh are cancelled before
            // the monitors stop.
            proximityServiceStateUpdateScheduler.stop()
            updateLocalMessagesScheduler.reset()

            // Each handler is detached before its service stops, so events raised during shutdown
            // do not reach it.
            beaconEventHandler?.let { beaconService.events().removeListener(it) }
            beaconService.stop()

            geofenceEventHandler?.let { geofenceService.events().removeListener(it) }
            geofenceService.stop()

            // Added with the handlers in start(), so it goes with them.
            messageDataInvalidEvent.removeListener(::onMessageDataInvalid)

            // Clearing the flag lets the next start() rebuild the handlers. The previous value is
            // ignored.
            started.getAndSet(false)
        }
    }

    private fun startBeaconMonitoring() {
        if (isBleAvailable()) {
            val beaconEventHandler =
                BeaconMessageEventCallback(
                    campaignDataRepository,
                    coroutineScope,
                    getCurrentTimestampSeconds,
                    isAppRunningInForeground,
                    LastTriggerTimestampReference(triggeredMessageRepository),
                    handleMessages
                )
            this.beaconEventHandler = beaconEventHandler
            beaconService.events().addListener(beaconEventHandler)
        }
    }
}
