/*
 * Watches Bluetooth adapter state broadcasts and reacts once the adapter settles. When it turns
 * off, the user is asked to turn it back on; when it turns on, the beacon service is refreshed.
 * The receiver is a nested class with no reference to the monitor, so on each broadcast it takes
 * the prompter, coroutine scope and service updater from the app component. The choice between a
 * dialog and a notification lives in an extension on the prompter.
 */
package app.devicestatus

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.beacon.showNotification
import app.dependencies.ComponentProvider
import app.extensions.config.AppConfig
import edu.psu.pennstatego.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks if the bluetooth enabled device setting is changed or not. If so prompts the user to
 * enable it from a dialog if the application's activity is on the foreground or a notification
 * otherwise.
 *
 * Works in unison with beacon service, in which case bluetooth is on or off
 */
class BluetoothServiceStatusMonitor(
    context: Context,
    val isBluetoothAvailable: () -> Boolean,
    val bluetoothServiceStatusPrompter: BluetoothServiceStatusPrompter
) {

    val appContext: Context = context.applicationContext
    /**
     * Starts false, meaning no registration is recorded; it is atomic so any thread can read and
     * flip it without extra locking.
     */
    val receiverRegistered = AtomicBoolean(false)

    val broadcastReceiver: BroadcastReceiver by lazy {
        BluetoothServiceStatusBroadcastReceiver()
    }

    val intentFilter by lazy {
        IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    }

    class BluetoothServiceStatusBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            val appComponent = ComponentProvider.getOrCreate(context)
            // A null intent yields null, and a missing extra yields Int.MIN_VALUE; neither matches
            // a branch below, so such broadcasts are ignored.
            val bluetoothStateExtra = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE
            )
            // Transitional states such as turning on or turning off match no branch, so each
            // switch causes at most one reaction.
            when (bluetoothStateExtra) {
                BluetoothAdapter.STATE_OFF ->
                    appComponent.bluetoothStatusPrompter.promptForBluetooth()
                BluetoothAdapter.STATE_ON -> {
                    appComponent.applicationCoroutineScope.launch {
                        appComponent.serviceStateUpdater.updateBeaconService()
                    }
                }
            }
        }
    }

    companion object {
        // Dialog while the app is in the foreground, notification otherwise
        fun BluetoothServiceStatusPrompter.promptForBluetooth() {
            if (isApplicationInForeground()) {
                // Dialogs must be built on the main thread, so the dialog is launched on the Main
                // dispatcher rather than on the caller's thread.
                coroutineScope.launch(Dispatchers.Main) {
                    showDialogBluetoothDisabled()
                }
            } else {
                val requestCode = applicationContext.resources.getInteger(
                    R.integer.bluetooth_service_status_start_activity_request_code
                )
                val title = applicationContext.getString(
                    R.string.bluetooth_service_disabled_notification_title
                )
                val message = applicationContext.getString(
                    R.string.bluetooth_service_disabled_notification_message_format,
                    AppConfig.getApplicationName()
                )
                // The notification carries the system enable-Bluetooth request, so tapping it
                // offers to switch Bluetooth on; the title is also used as the ticker text.
                showNotification(
                    context = applicationContext,
                    intent = requestEnableBluetoothIntent,
                    requestCode = requestCode,
                    id = R.id.bluetooth_service_status_notification_id,
                    title = title,
                    message = message,
                    ticker = title
                )
            }
        }
    }
}
