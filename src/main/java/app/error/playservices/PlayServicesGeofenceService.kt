/*
 * Keeps the geofences registered with Google Play services in step with the latest set of items.
 * setItems filters the items on the coroutine scope. Then, under a lock on the service, it
 * compares the result with the last registered set, removes everything registered under the shared
 * pending intent and adds a fresh request built from the filtered items. Items for the same
 * geofence become one Play services geofence, with transition flags and expiry drawn from all of
 * them. stop forgets the remembered set and removes the registration.
 */
package app.error.playservices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.beacon.logDebug
import app.beacon.campaign.ObservableProximityService
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceMonitoringFilter
import app.geofence.model.GeofenceWithConfig
import app.listener.CallbackList
import app.listener.Publisher
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.welbemex.beacon.playservicesgeofence.GeofenceBroadcastReceiver
import edu.psu.pennstatego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayServicesGeofenceService(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val geofenceMonitoringFilter: GeofenceMonitoringFilter,
    private val getCurrentTimestampSeconds: () -> Long,
) : ObservableProximityService<GeofenceWithConfig, GeofenceEventPayload> {

    /**
     * Only the application context is kept, so the lazy client and pending intent never hold the
     * possibly shorter-lived context passed in.
     */
    private val context: Context = context.applicationContext

    private val geofencingClient: GeofencingClient by lazy {
        LocationServices.getGeofencingClient(this.context)
    }

    /**
     * One pending intent is used for both adding and removing, so removeGeofences drops exactly
     * what addGeofences registered under it.
     */
    private val pendingIntent: PendingIntent by lazy {
        val intent = Intent(this.context, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(this.context, R.id.play_services_geofence_broadcast_receiver_pending_intent, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Last filtered set handed to Play services; null means no set is known to be registered, so
     * the next set is always sent.
     */
    private var lastGeofences: Collection<GeofenceWithConfig>? = null

    private val eventPublisher = CallbackList<GeofenceEventPayload>()

    override fun stop() {
        // Forgetting the removed set lets the next setItems register it again.
        lastGeofences = null
        removeGeofences()
    }

    override fun events(): Publisher<GeofenceEventPayload> {
        return eventPublisher
    }

    /**
     * Only logs and returns at once; it does no waiting.
     */
    override suspend fun awaitUpdate() {
        logDebug("start()")
    }

    override fun setItems(items: Collection<GeofenceWithConfig>) {
        logDebug("update() with ${items.size} geofence(s)")

        // Filtering runs inside the launched coroutine, so setItems returns before anything is
        // registered; with two quick calls, whichever coroutine takes the lock last decides the
        // registered set.
        coroutineScope.launch {

            val newGeofences = geofenceMonitoringFilter.getFilteredGeofences(items)

            // The lock keeps the compare, remove and add steps of one call from interleaving with
            // another call's.
            synchronized(this@PlayServicesGeofenceService) {

                // An unchanged filtered set that was registered skips re-registering with Play
                // services.
                if (lastGeofences == newGeofences) {
                    return@launch
                }

                lastGeofences = newGeofences

                // Removal comes first so geofences missing from the new set do not stay registered
                // under the same pending intent.
                removeGeofences()

                geofencingClient.addGeofences(buildGeofencingRequest(newGeofences), pendingIntent)
                    ?.apply {
                        addOnSuccessListener {
                            logDebug("Successfully added geofences")
                        }
                        addOnFailureListener {
                            // Readable name of the status code, only known for API failures
                            val statusCodeName = (it as? ApiException)?.let { exception ->
                                GeofenceStatusCodes.getStatusCodeString(exception.statusCode)
                            }
                            logDebug("Error adding geofences: $statusCodeName", it)
                            // Nothing was registered, so the next setItems tries the same set again.
                            lastGeofences = null
                        }
                    }
            }
        }
    }

    private fun removeGeofences() {
        geofencingClient.removeGeofences(pendingIntent)
    }

    private fun buildGeofencingRequest(geofences: Collection<GeofenceWithConfig>): GeofencingRequest {
        val geofencingRequest = GeofencingRequest.Builder()
        // A geofence the device is already inside fires an enter event as soon as it is added.
        geofencingRequest.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)

        val currentTimestampSeconds = getCurrentTimestampSeconds()
        // groupBy yields only non-empty groups, so reduce always has an element; items for one
        // geofence with ENTER and EXIT give ENTER or EXIT.
        for ((geofence, events) in geofences.groupBy(GeofenceWithConfig::geofence)) {
            val transitions = events
                .map { geofenceToAdd -> transitionFlagOf(geofenceToAdd.eventType) }
                .reduce { accumulatedTypes, type -> accumulatedTypes or type }

            // The latest end time minus now, in seconds: an end of 1,000,100 with now at 1,000,000
            // gives 100, so 100,000 ms; no end time, or one at or before now, means the geofence
            // never expires.
            val expirationDelta = events.mapNotNull { geofenceToAdd -> geofenceToAdd.endTimestampSeconds }.maxOrNull()?.minus(currentTimestampSeconds)
            val expirationDuration = if (expirationDelta != null && expirationDelta * 1000 > 0L) expirationDelta * 1000 else Geofence.NEVER_EXPIRE

            val completedGeofence = Geofence.Builder()
                .setRequestId(geofence.requestId)
                .setTransitionTypes(transitions)
                .setCircularRegion(
                    geofence.latitude,
                    geofence.longitude,
                    geofence.radius
                )
                .setExpirationDuration(expirationDuration)
                .build()
            geofencingRequest.addGeofence(completedGeofence)
        }

        return geofencingRequest.build()
    }

    /**
     * Maps each transition to its Play services bit flag so the flags can be combined with or.
     */
    private fun transitionFlagOf(transition: GeofenceWithConfig.GeofenceTransition) = when (transition) {
        GeofenceWithConfig.GeofenceTransition.ENTER -> Geofence.GEOFENCE_TRANSITION_ENTER
        GeofenceWithConfig.GeofenceTransition.EXIT -> Geofence.GEOFENCE_TRANSITION_EXIT
    }
}
