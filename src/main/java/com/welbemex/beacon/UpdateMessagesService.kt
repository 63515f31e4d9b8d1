package com.welbemex.beacon

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import edu.psu.pennstatego.R
import app.extensions.binder.ServiceBinder
import app.extensions.ExtensionsKt
import app.extensions.config.AppConfig
import app.dependencies.ComponentProvider
import app.beacon.FetchMessagesCoroutine
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.launch
import welbemex.kurogo.application.KurogoApplication

/**
 * Runs in the foreground while new and updated messages are fetched.
 */
class UpdateMessagesService : Service() {
    val dependencies by lazy {
        ComponentProvider.getOrCreate(this).also {
            it.initialize(application)
        }
    }

    /**
     * Guards the shared counter so that each instance adds one at most once, even though
     * handleStart runs on both create and every start command.
     */
    private val foregroundFlag = atomic(false)

    /**
     * Built once and reused by every startForeground call.
     */
    private val foregroundServiceNotification: Notification by lazy {
        val notificationTitle =
            getString(R.string.foreground_notification_fetching_messages_message_format,
                AppConfig.getApplicationName())
        ExtensionsKt.createNotificationBuilder(
            applicationContext,
            getString(R.string.proximity_foreground_notification_channel_id),
            getString(R.string.proximity_foreground_notification_channel_name),
            NotificationManager.IMPORTANCE_NONE,
            false
        ).apply {
            setOngoing(true)
            setCategory(Notification.CATEGORY_SERVICE)
            setContentTitle(notificationTitle)
            setStyle(NotificationCompat.BigTextStyle().bigText(notificationTitle))
        }.build()
    }

    fun handleStart() {
        if (foregroundFlag.compareAndSet(false, true)) {
            KurogoApplication.addPersistentAlerts++
        }
        // Calling this again with the same id replaces the notification rather than adding
        // another.
        startForeground(R.id.update_messages_service_foreground_notification, foregroundServiceNotification)
        // The fetch runs in the shared dependency scope, so onDestroy does not cancel it. A failed
        // fetch already reached the repository's error listeners; here it is only ignored, as the
        // alarm receiver ignores it, so it does not end the process.
        dependencies.applicationCoroutineScope.launch {
            runCatching { FetchMessagesCoroutine(this@UpdateMessagesService).fetchMessages() }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return ServiceBinder(this)
    }

    override fun onCreate() {
        super.onCreate()
        handleStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Decrements only if this instance incremented, keeping the counter balanced.
        if (foregroundFlag.compareAndSet(true, false)) {
            KurogoApplication.addPersistentAlerts--
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleStart()
        return Service.START_STICKY
    }
}
