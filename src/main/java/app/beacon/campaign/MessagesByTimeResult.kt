package app.beacon.campaign

import app.message.model.Message

/**
 * Data class for classifying messages in past, present or future
 *
 * @param past messages whose active time window has passed
 * @param present messages whose active time window is currently open
 * @param future messages whose active time window has not yet started
 */

data class MessagesByTimeResult constructor(
    val past: Collection<Message>,
    val present: Collection<Message>,
    val future: Collection<Message>
)
