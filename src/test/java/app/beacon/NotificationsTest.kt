/*
 * Robolectric tests that raise two status failures and read the resulting notification back from
 * the shadow NotificationManager by its resource id. One failure is a Bluetooth-off broadcast and
 * the other is a Play services failure. Each test checks the title, text and ticker, and where a
 * tap on the notification leads. Before each test, dependencies are reset so that
 * ComponentProvider builds against the current test's application.
 */
package app.beacon

import com.welbemex.beacon.resetDependencies
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import app.dependencies.ComponentProvider
import app.devicestatus.BluetoothServiceStatusMonitor
import app.error.playservices.PlayServicesException
import edu.psu.pennstatego.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The status prompts, posted while no activity is in the foreground. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Both the notification lookup and ComponentProvider use this Robolectric application, so they
     * see the same NotificationManager.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** Drops the dependencies an earlier test built on its own application. */
    @Before
    fun setUp() = resetDependencies()

    /**
     * Reads whatever the code under test posted under this id on the shadow manager.
     */
    private fun posted(id: Int): Notification =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)

    /** Title, text and ticker. */
    private fun Notification.texts() = listOf(
        extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
        extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
        tickerText?.toString()
    )

    @Test
    fun bluetoothTurnedOffPostsThePromptToTurnItOn() {
        // Calls onReceive directly with an STATE_OFF extra, so no receiver registration or real
        // adapter is involved.
        BluetoothServiceStatusMonitor.BluetoothServiceStatusBroadcastReceiver().onReceive(
            context,
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
        )

        val notification = posted(R.id.bluetooth_service_status_notification_id)
        assertEquals(
            listOf("Bluetooth is off", "Turn on Bluetooth to get nearby messages from Proximity.", "Bluetooth is off"),
            notification.texts()
        )
        // The content intent is a PendingIntent, and its saved intent asks the system to enable
        // Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(notification.contentIntent).savedIntent.action)
    }

    @Test
    fun playServicesFailurePostsThePromptThatOpensTheActivity() {
        // Goes through the shared ComponentProvider, so the prompter tested is the one the app
        // wires up.
        ComponentProvider.getOrCreate(context).playServicesStatusPrompter.handleFailure(PlayServicesException(context, RuntimeException()))

        val notification = posted(R.id.location_service_status_notification_id)
        assertEquals(
            listOf("Location services problem", "Location services are unavailable.", "Location services problem"),
            notification.texts()
        )
        val tapIntent = shadowOf(notification.contentIntent).savedIntent
        // The tap intent names the failure in its "action" extra, and the opened activity can act
        // on that value.
        assertEquals("playServicesFailureAction", tapIntent.getStringExtra("action"))
    }
}
