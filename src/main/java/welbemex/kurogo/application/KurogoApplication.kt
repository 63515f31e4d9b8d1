package welbemex.kurogo.application

import android.app.Application
import android.content.Intent
import app.communicate.makeRegisterRequest
import app.extensions.config.AppConfig
import app.listener.CallbackList
import com.welbemex.beacon.ProximityPluginService

/**
 * The application: keeps the app-wide events and starts the proximity service.
 */
class KurogoApplication : Application() {
    /**
     * Emitted when the register (hello) request has completed.
     */
    internal val helloRequestCompleteEvent = CallbackList<Unit>()

    /**
     * Emits the status maps of push notification actions.
     */
    internal val pushNotificationActionsEvent = CallbackList<Map<String, String>>()

    override fun onCreate() {
        super.onCreate()
        application = this
        startService(Intent(this, ProximityPluginService::class.java))
    }

    /**
     * The hello request: registers with the server named by the "serverUrl" setting of the
     * "app_config" preferences. helloRequestCompleteEvent is emitted when a session was stored;
     * [onEnd] runs after it either way.
     */
    fun makeHelloRequest(onEnd: () -> Unit) {
        makeRegisterRequest(AppConfig.getSharedPreferences("app_config")) { registered ->
            if (registered) {
                helloRequestCompleteEvent.emit(Unit)
            }
            onEnd()
        }
    }

    companion object {
        private lateinit var application: KurogoApplication

        /**
         * Number of beacon services bound now.
         */
        @JvmStatic
        var boundServiceCount = 0

        /**
         * Number of foreground services showing their persistent notification now.
         */
        @JvmStatic
        var addPersistentAlerts = 0

        @JvmStatic
        fun getApplication(): KurogoApplication = application
    }
}
