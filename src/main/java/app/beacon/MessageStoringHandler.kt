package app.beacon

import app.message.model.Message
import app.messages.MessageHandler
import beacon.notification.MessageUiHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This class will pass messages to [innerMessageUiHandler] for evaluation. This means the
 * message UI can be shown if so decided.
 *
 * But additionally, it logs every message that is to be shown using [messageLogApi].
 */
class MessageStoringHandler(
    val messageLogApi: MessageHandler,
    val innerMessageUiHandler: MessageUiHandler,
    val coroutineScope: CoroutineScope
) : MessageUiHandler {

    override fun displayMessage(message: Message): Boolean {
        // Ensure that the message is shown if so decided
        val shouldDisplay = innerMessageUiHandler.displayMessage(message)
        // Only messages that will be displayed are logged.
        if (shouldDisplay) {
            // Logging is fire-and-forget: the decision is returned without waiting for handle to
            // finish.
            coroutineScope.launch {
                messageLogApi.handle(message)
            }
        }
        return shouldDisplay
    }
}
