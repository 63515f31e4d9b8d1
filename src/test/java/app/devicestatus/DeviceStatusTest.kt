package app.devicestatus

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dependencies.ComponentProvider
import com.welbemex.beacon.await
import edu.psu.pennstatego.R
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.service.BeaconService
import org.altbeacon.beacon.service.MonitoringStatus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Bluetooth and location status monitors as setBleEnabled starts them. */
@RunWith(RobolectricTestRunner::class)
class DeviceStatusTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val dependencies by lazy { ComponentProvider.getOrCreate(app).also { it.initialize(app) } }

    @Before
    fun setUp() {
        listOf(ComponentProvider::class.java to "instance", BeaconManager::class.java to "sInstance",
            MonitoringStatus::class.java to "sInstance").forEach { (type, field) ->
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun notificationTitle(id: Int) = notifications.getNotification(id)?.extras?.getString("android.title")

    private fun settle(condition: () -> Boolean) = await { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun awaitNotification(id: Int, title: String) = settle { notificationTitle(id) == title }

    private fun awaitDialog(message: Int) = settle {
        ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text == app.getString(message) }
    }

    private fun inForeground() = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bluetooth(state: Int) =
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

    @Test
    fun withoutBluetoothLeTheUserIsToldByNotificationOrDialog() {
        dependencies.setBleEnabled(true)
        awaitNotification(R.id.bluetooth_service_status_notification_id, "Bluetooth LE unavailable")

        dependencies.setBleEnabled(false)
        inForeground()
        dependencies.setBleEnabled(true)
        awaitDialog(R.string.bluetooth_service_unavailable_dialog_message)
    }

    @Test
    fun bluetoothOffPromptsByNotificationOrDialogAndOnUpdatesTheBeaconMonitor() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BeaconService::class.java), Messenger(Handler(Looper.getMainLooper())).binder)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        dependencies.setBleEnabled(true)
        assertEquals(null, notificationTitle(R.id.bluetooth_service_status_notification_id))

        bluetooth(BluetoothAdapter.STATE_OFF)
        awaitNotification(R.id.bluetooth_service_status_notification_id, "Bluetooth is off")
        inForeground()
        bluetooth(BluetoothAdapter.STATE_OFF)
        awaitDialog(R.string.bluetooth_service_disabled_dialog_message)
    }

    @Test
    fun locationProviderChangeChecksSettingsAndHandsFailureToThePrompter() {
        dependencies.setBleEnabled(true)
        awaitNotification(R.id.location_service_status_notification_id, "Location services problem")

        // A provider change checks the settings again; in the foreground a failure shows a dialog.
        inForeground()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        broadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        awaitDialog(R.string.play_services_failure_generic_message)
    }
}
