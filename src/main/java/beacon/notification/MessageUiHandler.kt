package beacon.notification

import app.message.model.Message

/**
 * Implementations receive each message and report whether they showed it.
 */
interface MessageUiHandler {
    /**
     * @return `true` if this [Message] has been displayed in the UI.
     */
    fun displayMessage(message: Message): Boolean
}
