/*
 * Turns AltBeacon broadcast bundles into app events. onReceive gets the observable beacon service
 * through ComponentProvider, then decodes an optional monitoring bundle into one
 * MonitorEventPayload and an optional ranging bundle into one RangeEventPayload per beacon. Each
 * payload is emitted on the service's event stream. One intent may carry both bundles, and the
 * monitoring event is emitted first.
 */
package app.beacon.altbeacon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.beacon.common.Beacon
import app.beacon.common.MonitorEventPayload
import app.beacon.common.RangeEventPayload
import app.beacon.toRegion
import app.dependencies.ComponentProvider
import org.altbeacon.beacon.service.MonitoringData
import org.altbeacon.beacon.service.RangingData

/**
 * Simple [BroadcastReceiver] to receive notifications from Beacon ranging and monitoring Services
 */
class BeaconRangingReceiver : BroadcastReceiver() {


    //
    // API implementation
    //

    override fun onReceive(context: Context, intent: Intent?) {

        // A null intent carries no bundles, so nothing is emitted.
        if (intent == null) return

        val beaconService = ComponentProvider.getOrCreate(context).observableService()

        intent.extras?.getBundle("monitoringData")?.let { bundle ->

            val monitoringData = MonitoringData.fromBundle(bundle)

            beaconService.events().emit(
                    MonitorEventPayload(
                            monitoringData.region.toRegion(),
                            if (monitoringData.isInside) MonitorEventPayload.EventType.INSIDE else MonitorEventPayload.EventType.OUTSIDE))
        }

        intent.extras?.getBundle("rangingData")?.let { bundle ->

            val rangingData = RangingData.fromBundle(bundle)

            // sort the beacons
            val beacons = rangingData.beacons
            // Beacons are emitted nearest first; BeaconDistanceComparator casts each element to an
            // AltBeacon Beacon and compares their distance values.
            for (beacon in beacons.sortedWith(BeaconDistanceComparator())) {

                val region = rangingData.region

                // Identifier 0 becomes the uuid, and identifiers 1 and 2 become major and minor.
                val major = beacon.identifiers[1]?.toInt()
                val minor = beacon.identifiers[2]?.toInt()


                val distance = beacon.distance
                // A negative distance is reported as null accuracy, so -1.0 yields null while 2.5
                // yields 2.5f.
                val accuracy = if (distance < 0) null else distance.toFloat()

                beaconService.events().emit(
                        RangeEventPayload(
                                Beacon.create(
                                        uuid = beacon.identifiers[0].toString(),
                                        majorIdentifier = major,
                                        minorIdentifier = minor,
                                        accuracy = accuracy),
                                region.toRegion()))
            }


        }
    }

}
