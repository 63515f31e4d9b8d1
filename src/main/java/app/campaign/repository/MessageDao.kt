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
    fun retainAll(messages: Collection<Message>)

    /**
     * Records now as the trigger time of each of [messages].
     */
    fun recordTriggerTimes(messages: Collection<Message>)
}
