package app.campaign.repository

import app.message.model.Message

/**
 * Keeps the last time each message was triggered.
 */
interface MessageDao {
    fun getLastTriggerTimestampSeconds(message: Message): Long?

    /**
     * Forgets the times of messages that are not in [messages].
     */
    fun insertAll(messages: Collection<Message>)

    /**
     * Records now as the trigger time of each of [messages].
     */
    fun deleteAll(messages: Collection<Message>)
}
