/*
 * Drives a non-waking RTC alarm that broadcasts to the local-messages receiver. schedule replaces
 * any pending alarm because it reuses the same request code with FLAG_UPDATE_CURRENT, and reset
 * cancels that alarm.
 */
package app.alarm.scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.getSystemService
import app.timer.TimerCallback
import com.welbemex.beacon.taskscheduling.UpdateLocalMessagesBroadcastReceiver
import edu.psu.pennstatego.R

class UpdateLocalMessagesScheduler(private val context: Context) : TimerCallback {
    override fun reset() {
        context.getSystemService<AlarmManager>()?.run {
            cancel(PendingIntent.getBroadcast(context, R.id.update_local_messages_broadcast_receiver, Intent(context, UpdateLocalMessagesBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    override fun schedule(timestampSeconds: Long) {
        // On newer Android versions set may be delayed, and RTC does not wake a sleeping device.
        context.getSystemService<AlarmManager>()?.run {
            set(AlarmManager.RTC, timestampSeconds * 1000L, PendingIntent.getBroadcast(context, R.id.update_local_messages_broadcast_receiver, Intent(context, UpdateLocalMessagesBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }
}
