/*
 * Turns a geofencing broadcast into geofence events. It reads an error code, a transition type and
 * a list of serialized geofences from the intent's extras, and rebuilds each geofence from its
 * bytes through a Parcel. When no error code is present and the transition is enter, exit or
 * dwell, it emits one GeofenceEventPayload per geofence request ID on the geofence proximity
 * service's event stream. An error code is only logged.
 */
package com.welbemex.beacon.playservicesgeofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Parcel
import app.dependencies.ComponentProvider
import app.beacon.logDebug
import app.beacon.logError
import app.geofence.model.GeofenceEventPayload
import app.geofence.model.GeofenceEventPayload.GeofenceEventType
import com.google.android.gms.location.Geofence
import com.google.android.gms.internal.location.zzbh

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        logDebug(this, "GeofenceBroadcastReceiver.onReceive")

        // Get the data out of the Android Event
        if (intent == null) {
            // Without an intent there is nothing to read, so the geofence service is never touched.
            return
        }
        val geofenceService = ComponentProvider.getOrCreate(context).geofenceProximityService

        // An absent error code reads as -1, which the branch below treats as success; any other
        // value is only logged.
        val errorCode = intent.getIntExtra("gms_error_code", -1)

        // Any transition other than enter, dwell or exit is folded to -1, so the mapping below
        // yields null and no event is emitted.
        val geofenceTransition = intent.getIntExtra(
                "com.google.android.location.intent.extra.transition",-1
        ).run { when (this) {
            Geofence.GEOFENCE_TRANSITION_ENTER,
            Geofence.GEOFENCE_TRANSITION_DWELL,
            Geofence.GEOFENCE_TRANSITION_EXIT -> this
            else -> - 1
        }}

        val triggeringGeofences = intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list")
                .let { it as ArrayList<ByteArray>? }
                ?.map {
                    // Convert to the Parcelable class behind Play services' Geofence
                    val input = Parcel.obtain()
                    // unmarshall leaves the read position at the end of the copied bytes, so the
                    // position must be reset to 0 before the geofence can be read.
                    input.unmarshall(it, 0, it.size)
                    input.setDataPosition(0)
                    val geofence: Geofence = zzbh.CREATOR.createFromParcel(input)
                    // The Parcel goes back to the pool only after the geofence has been fully read
                    // from it.
                    input.recycle()
                    geofence
                }
        val triggeringLocation = intent.getParcelableExtra<Location>("com.google.android.location.intent.extra.triggering_location")

        if (errorCode == -1) {
            logDebug(this, "handleGeofencingEvent(), geofenceTransition: $geofenceTransition")
            val geofenceEventType = when (geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceEventType.ENTER
                Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceEventType.EXIT
                Geofence.GEOFENCE_TRANSITION_DWELL -> GeofenceEventType.DWELL
                else -> null
            }
            if (geofenceEventType != null) {
                triggeringGeofences!!.forEach { triggeringGeofence ->
                    val id = triggeringGeofence.requestId
                    // Every triggering geofence gets its own event, all with the same event type,
                    // keyed by its request ID.
                    geofenceService.events().emit(GeofenceEventPayload(id, geofenceEventType))
                }
            }
        } else {
            logError(this, "handleGeofencingEvent(), errorCode: $errorCode", null)
        }
    }
}
