package beacon.notification

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import app.beacon.showNotification
import app.message.model.Message
import com.welbemex.beacon.ProximityActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import java.util.UUID

/**
 * Provides methods to display a notification from a [Message].
 */
class NotificationMessageUiHandler(
    context: Context,
    private val coroutineScope: CoroutineScope,
    private val timeoutSeconds: Long,
    private val fetchMessageImage: suspend (Message) -> Any?
) : MessageUiHandler {

    private val appContext = context.applicationContext

    override fun displayMessage(message: Message): Boolean {
        val rootIntent = ProximityActivity.createIntent(appContext)
        rootIntent.putExtra("message", message)

        // A non-UUID id gives 0; otherwise the low 32 bits of the UUID's high half serve as
        // notification id, channel id and request code.
        val notificationId = runCatching { UUID.fromString(message.id).mostSignificantBits.toInt() }.getOrDefault(0)
        val title = message.content.title
        val body = message.content.body
        // The notification is posted later in this scope, so true is returned before it appears.
        coroutineScope.launch {
            val image = getImageOrTimeout(message)
            showNotification(
                    context = appContext,
                    intent = rootIntent,
                    requestCode = notificationId,
                    id = notificationId,
                    title = title,
                    message = body.orEmpty(),
                    ticker = body ?: title,
                    bigPicture = image as? Bitmap
            )
        }
        return true
    }

    suspend fun getImageOrTimeout(message: Message) = try {
        // Seconds are converted to milliseconds, e.g. 5 becomes 5000.
        withTimeout(timeoutSeconds * 1000) { fetchMessageImage(message) }
    } catch (e: TimeoutCancellationException) {
        // timeout exceeded, allow notification to show without image
        null
    }
}
