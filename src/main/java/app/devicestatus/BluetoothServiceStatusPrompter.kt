package app.devicestatus

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import edu.psu.pennstatego.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Displays alert dialog for bluetooth service settings.
 */
class BluetoothServiceStatusPrompter(
    context: Context,
    val coroutineScope: CoroutineScope,
    val isApplicationInForeground: () -> Boolean,
    val getActivity: suspend () -> AppCompatActivity,
    val createAlertDialogBuilder: suspend () -> AlertDialog.Builder
) {

    val applicationContext = context.applicationContext

    /**
     * Intent to start the "Bluetooth enable" system activity.
     */
    val requestEnableBluetoothIntent by lazy {
        Intent().apply {
            action = BluetoothAdapter.ACTION_REQUEST_ENABLE
        }
    }

    /**
     * Starts a system activity to enable the bluetooth device
     */
    suspend fun requestEnableBluetooth() {
        val activity = getActivity()
        activity.startActivity(requestEnableBluetoothIntent)
    }

    /**
     * Prompts the user to enable the bluetooth device using a Dialog.
     */
    suspend fun showDialogBluetoothDisabled() {
        val builder = createAlertDialogBuilder()
        builder.setMessage(R.string.bluetooth_service_disabled_dialog_message)
        builder.setPositiveButton(
            R.string.bluetooth_service_disabled_dialog_action,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    coroutineScope.launch {
                        requestEnableBluetooth()
                    }
                }
            }
        )
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    /**
     * Displays an error dialog when bluetooth is not supported by the device.
     */
    suspend fun showDialogBluetoothNotSupported() {
        val builder = createAlertDialogBuilder()
        builder.setMessage(R.string.bluetooth_service_unavailable_dialog_message)
        builder.setPositiveButton(R.string.ok, null)
        builder.show()
    }

}
