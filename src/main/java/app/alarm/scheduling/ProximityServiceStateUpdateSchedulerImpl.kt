/*
 * Schedules one exact wake-up alarm for the proximity broadcast receiver at the nearest future
 * start or end time found in the repository's messages, or cancels that alarm when no such time
 * exists. schedule reads the messages and the current time, picks the earliest future endpoint,
 * and registers a PendingIntent for it. stop cancels a PendingIntent built from the same request
 * code and receiver intent, so the two methods must build it the same way for cancelling to match.
 */
package app.alarm.scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.getSystemService
import app.campaign.repository.MessageRepository
import app.timer.TimeSource
import app.timer.TimeSource.EndpointResult
import app.timer.TimeSource.TimerCommand
import app.timer.Timer
import com.welbemex.beacon.taskscheduling.ProximityServiceStateUpdateBroadcastReceiver
import edu.psu.pennstatego.R

class ProximityServiceStateUpdateSchedulerImpl(
    context: Context,

    private val campaignDataRepository: MessageRepository,
    private val timeSource: TimeSource,
) : Timer {
    /**
     * The application context is kept so the alarms are not tied to the lifetime of a caller's
     * context.
     */
    private val context = context.applicationContext

    override fun stop() {
        context.getSystemService<AlarmManager>()?.run {
            // AlarmManager matches the alarm to cancel by request code and intent component, so
            // these must mirror the ones built in schedule.
            cancel(PendingIntent.getBroadcast(context, R.id.proximity_service_state_update_broadcast_receiver,
                Intent(context, ProximityServiceStateUpdateBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
        }
    }

    override suspend fun schedule() {
        val messages = campaignDataRepository.getMessages()
        val currentTime = timeSource.getCurrentTimestampSeconds()

        // Only timestamps strictly after now count; a start equal to the current second is
        // skipped.
        val nextStart = messages
            .mapNotNull { it.trigger.startTimestampSeconds }
            .filter { it > currentTime }
            .minOrNull()
        val nextStop = messages
            .mapNotNull { it.trigger.endTimestampSeconds }
            .filter { it > currentTime }
            .minOrNull()

        val result = when {
            // A tie goes to START: with start 100 and stop 100, the alarm fires for START at 100.
            nextStart != null && nextStart <= (nextStop ?: Long.MAX_VALUE) -> EndpointResult(nextStart, TimerCommand.START)
            // With no future start and stop 50, nextStart is null, so the MAX_VALUE fallback lets
            // STOP at 50 win.
            nextStop != null && nextStop < (nextStart ?: Long.MAX_VALUE) -> EndpointResult(nextStop, TimerCommand.STOP)
            else -> null
        }

        if (result != null) {
            context.getSystemService<AlarmManager>()?.run {
                // Seconds become milliseconds for AlarmManager, e.g. 1700 becomes 1700000.
                val triggerTimeMillis = result.timestampSeconds * 1000L
                val alarmIntent = PendingIntent.getBroadcast(context,
                    R.id.proximity_service_state_update_broadcast_receiver,
                    Intent(context, ProximityServiceStateUpdateBroadcastReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Wake up the device to fire the alarm in Doze mode.
                    setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTimeMillis, alarmIntent)
                } else {
                    // Ensure the alarm fires at the exact trigger time.
                    setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis, alarmIntent)
                }
            }
        } else {
            // no need for alarm, clear it.
            stop()
        }
    }
}
