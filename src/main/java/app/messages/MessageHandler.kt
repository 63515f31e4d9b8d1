package app.messages

import app.message.model.Message

// MessageHandler is an interface that defines the behavior of a message handler.
interface MessageHandler {
    // handle processes the given message.
    suspend fun handle(message: Message)
}
