/*
 * Drives the app through one Android session under Robolectric, against a local MessagingServer
 * whose URL is stored as the "serverUrl" setting before ProximityPluginService is started from the
 * intent the Application queued. System properties pick which device events to play: a beacon
 * monitored and ranged, a geofence transition, a Bluetooth change, and finally a tap on a
 * notification. After each event, settle lets the main looper and background threads run, and
 * report prints what appeared since the last report. The two "shown" sets are the state that
 * report carries from step to step.
 */
package app

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.Parcel
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.extensions.config.AppConfig
import com.google.android.gms.internal.location.zzbh
import com.welbemex.beacon.ProximityActivity
import com.welbemex.beacon.ProximityPluginService
import com.welbemex.beacon.UpdateMessagesService
import com.welbemex.beacon.playservicesgeofence.GeofenceBroadcastReceiver
import java.nio.file.Path
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.altbeacon.beacon.service.MonitoringData
import org.altbeacon.beacon.service.RangingData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.MessagingServer
import welbemex.kurogo.application.KurogoApplication
import com.google.android.gms.location.Geofence as PlayGeofence
import org.altbeacon.beacon.Beacon as AltBeacon

/**
 * The README's run, not a test (surefire runs it only when named with -Dtest=AppRun): starts the
 * app under Robolectric, its host, as Android would, against the stand-in messaging server of
 * stubs/, plays the device's part that its arguments ask for and prints what the app does.
 *
 * -Dmessages=FILE (default stubs/messages.json), -Dpermission=granted|denied,
 * -Dbeacon=UUID,MAJOR,MINOR,DISTANCE, -Dgeofence=ID,enter|exit, -Dbluetooth=on|off,
 * -DfailWith=STATUS (the server answers the messages request with it).
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    /**
     * The manifest's KurogoApplication, whose onCreate has already asked to start
     * ProximityPluginService; that request is read back below.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Identity hash codes of notification objects already printed, so a report prints only
     * notifications it has not seen.
     */
    private val shown = mutableSetOf<Int>()
    /**
     * Alarm lines already printed. Each line holds the trigger time and the target, so an alarm
     * set again for a new time prints again.
     */
    private val alarmsShown = mutableSetOf<String>()

    /** Runs the main looper and background work for [millis], or until [done]. */
    private fun settle(millis: Long = 3000, done: () -> Boolean = { false }) {
        // The deadline is wall-clock time. done is checked before every pass, so a condition that
        // already holds returns without idling.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done()) {
            // Runs the main-looper tasks that are due. The sleep gives OkHttp's and the
            // coroutines' threads time to post their results back; 3000 ms at 20 ms a pass is at
            // most about 150 passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun report(step: String) {
        println("== $step")
        // add returns false for a code already in the set, so this one filter both skips seen
        // notifications and records new ones.
        notifications.allNotifications.filter { shown.add(System.identityHashCode(it)) }.forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
                "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { "alarm at ${it.triggerAtTime}: ${shadowOf(it.operation).savedIntent.component?.shortClassName}" }
            .filter { alarmsShown.add(it) }.forEach { println(it) }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            println("dialog: ${it.findViewById<TextView>(android.R.id.message)?.text}")
            // Dismissed so the next report does not print the dialog again; settle(500) then runs
            // what the dismissal posts.
            it.dismiss()
            settle(500)
        }
    }

    @Test
    fun run() {
        val server = MessagingServer(Path.of(System.getProperty("messages", "stubs/messages.json")))
        // commit writes the setting synchronously, so it is stored before the service is started.
        AppConfig.getSharedPreferences("app_config").edit().putString("serverUrl", server.start()).commit()
        // toInt throws NumberFormatException for a non-numeric value, which ends the run.
        System.getProperty("failWith")?.let { server.failWith(it.toInt()) }
        // Any value other than "granted" leaves both location permissions ungranted.
        if (System.getProperty("permission", "granted") == "granted") {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        }
        // The device: Bluetooth on, Bluetooth LE, and AltBeacon's scanning service that the app binds.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Binding AltBeacon's BeaconService yields a Messenger on a plain Handler, so the bind
        // succeeds but messages sent to it are not acted on.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BeaconService::class.java), Messenger(Handler(Looper.getMainLooper())).binder
        )

        // The Application from the manifest asked for the proximity service; Android starts it.
        val started = shadowOf(app).nextStartedService
        println("application started ${started.component?.shortClassName}")
        // Flags 0 and start id 1, as for a first start.
        Robolectric.buildService(ProximityPluginService::class.java, started).create().startCommand(0, 1)
        settle()
        report("service started")
        // The push service delivers the server's "update messages" action; the job it schedules runs.
        KurogoApplication.getApplication().pushNotificationActionsEvent.emit(mapOf("update_proximity_messages" to "true"))
        // Only onCreate of a fresh UpdateMessagesService is run for each pending job; no job
        // parameters are passed.
        app.getSystemService(JobScheduler::class.java).allPendingJobs.forEach {
            println("job scheduled: ${it.service.shortClassName}")
            Robolectric.buildService(UpdateMessagesService::class.java).create()
        }
        // Until the fetched messages have set the monitors and their state alarm.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Waits up to 30 s for at least two scheduled alarms, taken as the sign that the fetched
        // messages were applied; the second settle runs the follow-up work.
        settle(30_000) { alarms.scheduledAlarms.size > 1 }
        settle()
        report("messages fetched")

        // Needs four comma-separated parts, or the destructuring throws. For example "U,1,2,0.5"
        // gives the region id "U-1-2" and a distance of 0.5 m.
        System.getProperty("beacon")?.split(",")?.let { (uuid, major, minor, distance) ->
            // The BLE scanner reports the region entered and the beacon ranged in it.
            val region = Region("$uuid-$major-$minor", Identifier.parse(uuid), Identifier.parse(major), Identifier.parse(minor))
            // Fixes every beacon's distance to the given value, whatever its RSSI of -60 would
            // give.
            AltBeacon.setDistanceCalculator { _, _ -> distance.toDouble() }
            val beacon = AltBeacon.Builder().setId1(uuid).setId2(major).setId3(minor).setRssi(-60).build()
            val broadcasts = LocalBroadcastManager.getInstance(app)
            // sendBroadcastSync delivers before it returns, so the region entry is handled before
            // the ranging.
            broadcasts.sendBroadcastSync(Intent("org.altbeacon.beacon.monitor_notification")
                .putExtra("monitoringData", MonitoringData(true, region).toBundle()))
            broadcasts.sendBroadcastSync(Intent("org.altbeacon.beacon.range_notification")
                .putExtra("rangingData", RangingData(listOf(beacon), region).toBundle()))
            println("ranged regions: ${BeaconManager.getInstanceForApplication(app).rangedRegions.map { it.uniqueId }}")
            settle()
            report("beacon $uuid $major/$minor at $distance m")
        }

        // Any transition other than "exit" is sent as an enter.
        System.getProperty("geofence")?.split(",")?.let { (id, transition) ->
            // Play services reports the transition with the triggering geofence's parcel.
            val type = if (transition == "exit") PlayGeofence.GEOFENCE_TRANSITION_EXIT else PlayGeofence.GEOFENCE_TRANSITION_ENTER
            // The geofence is written to a parcel, and its marshalled bytes go in the list extra;
            // the parcel is recycled once the bytes are taken.
            val parcel = Parcel.obtain()
            (PlayGeofence.Builder().setRequestId(id).setCircularRegion(0.0, 0.0, 1f).setTransitionTypes(type)
                .setExpirationDuration(-1).build() as zzbh).writeToParcel(parcel, 0)
            app.sendBroadcast(Intent(app, GeofenceBroadcastReceiver::class.java)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall())))
            parcel.recycle()
            settle()
            report("geofence $id $transition")
        }

        System.getProperty("bluetooth")?.let { state ->
            val on = state == "on"
            // The adapter state is set before the broadcast, so receivers that query the adapter
            // see the same state.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
            settle()
            report("bluetooth $state")
        }

        // The user taps the newest notification that opens the proximity activity, a message's first.
        notifications.allNotifications.filter {
            // sortedBy puts notifications without a "message" extra first and keeps their order,
            // so lastOrNull picks the newest message notification, or else the newest other one.
            // For example, A (no extra), B (extra), C (no extra) sorts to A, C, B, and B is
            // tapped.
            it.contentIntent != null && shadowOf(it.contentIntent).savedIntent.component?.className == ProximityActivity::class.java.name
        }.sortedBy { shadowOf(it.contentIntent).savedIntent.hasExtra("message") }.lastOrNull()?.let {
            println("tapped: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}")
            val activity = Robolectric.buildActivity(ProximityActivity::class.java, shadowOf(it.contentIntent).savedIntent).setup().get()
            settle()
            report("activity opened")
            // Null when the activity asked for no permission.
            shadowOf(activity).lastRequestedPermission?.let { request ->
                println("permission requested: ${request.requestedPermissions.joinToString()}")
            }
        }
        // Read before stop, while the server still holds what it recorded.
        println("views recorded by the server: ${server.views()}")
        server.stop()
    }
}
