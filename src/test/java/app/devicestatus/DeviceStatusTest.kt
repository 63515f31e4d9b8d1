/*
 * Tests the Bluetooth and location status monitors by sending system broadcasts through the
 * Robolectric application. While no activity is shown, a problem posts a notification with a fixed
 * id and title. After an activity is brought to the foreground, the same problem shows a dialog
 * instead. Bluetooth turning on refreshes the beacon monitor, which the test observes as a message
 * fetch from a MockWebServer. Dependencies are reset before each test and built lazily on first
 * use, so every setBleEnabled call acts on a fresh graph.
 */
package app.devicestatus

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.dependencies.ComponentProvider
import com.welbemex.beacon.await
import com.welbemex.beacon.awaitDialog
import com.welbemex.beacon.resetDependencies
import com.welbemex.beacon.serveMessage
import com.welbemex.beacon.assertMessagesFetched
import okhttp3.mockwebserver.MockWebServer
import edu.psu.pennstatego.R
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Bluetooth and location status monitors as setBleEnabled starts them. */
@RunWith(RobolectricTestRunner::class)
class DeviceStatusTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Lazy so that the reset in setUp happens before the graph is created and initialized.
     */
    private val dependencies by lazy { ComponentProvider.getOrCreate(app).also { it.initialize(app) } }

    @Before
    fun setUp() = resetDependencies()

    /**
     * Reads the title extra of a posted notification, or null when nothing has that id.
     */
    private fun notificationTitle(id: Int) = notifications.getNotification(id)?.extras?.getString("android.title")

    private fun awaitNotification(id: Int, title: String) = await { notificationTitle(id) == title }

    /**
     * setup moves the activity to resumed, which is what switches the prompts from notifications
     * to dialogs.
     */
    private fun inForeground() = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun bluetooth(state: Int) =
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

    @Test
    fun bluetoothOffPromptsByNotificationOrDialogAndOnUpdatesTheBeaconMonitor() {
        // The device reports BLE support and an enabled adapter before monitoring starts, so the
        // first prompt can only come from the STATE_OFF broadcast.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        dependencies.setBleEnabled(true)

        bluetooth(BluetoothAdapter.STATE_OFF)
        awaitNotification(R.id.bluetooth_service_status_notification_id, "Bluetooth is off")
        inForeground()
        // The same broadcast repeated once an activity is resumed must now produce the dialog.
        bluetooth(BluetoothAdapter.STATE_OFF)
        awaitDialog(app.getString(R.string.bluetooth_service_disabled_dialog_message))

        // On, the beacon monitor is updated from the present messages, here read from the server.
        val server = MockWebServer().apply { serveMessage() }
        // The server is already serving a message, so the fetch triggered by the ON state reaches
        // it.
        bluetooth(BluetoothAdapter.STATE_ON)
        server.assertMessagesFetched()
        server.shutdown()
    }

    @Test
    fun withoutBluetoothLeOrLocationSettingsTheUserIsToldByNotificationOrInTheForegroundByDialog() {
        // BLE support and location are left unconfigured here, so enabling reports both problems
        // straight away while in the background.
        dependencies.setBleEnabled(true)
        awaitNotification(R.id.bluetooth_service_status_notification_id, "Bluetooth LE unavailable")
        awaitNotification(R.id.location_service_status_notification_id, "Location services problem")

        inForeground()
        // A location provider change checks the settings again.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        broadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        awaitDialog(app.getString(R.string.play_services_failure_generic_message))
        // Turning monitoring off and on again makes it check BLE support again, and this time an
        // activity is resumed, so a dialog appears.
        dependencies.setBleEnabled(false)
        dependencies.setBleEnabled(true)
        awaitDialog(app.getString(R.string.bluetooth_service_unavailable_dialog_message))
    }
}
