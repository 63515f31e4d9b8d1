package app.message

import androidx.core.content.edit
import app.campaign.repository.MessageDao
import app.extensions.config.AppConfig
import app.message.model.Message

/**
 *  [MessageDao] backed by shared preferences that records the time
 *  at which messages were triggered.
 */
internal class MessageTimestampStore(private val getCurrentTimestampSeconds: () -> Long) : MessageDao {

    private val sharedPreferences by lazy {
        AppConfig.getSharedPreferences("beacon_triggeredMessages")
    }

    override fun getLastTriggerTimestampSeconds(message: Message): Long? {
        // -1 is the default for a missing key, so only non-negative stored timestamps count as
        // recorded triggers.
        val result = sharedPreferences.getLong(message.id, -1L)
        return if (result >= 0L) result else null
    }

    override fun retainAll(newMessages: Collection<Message>) {
        val messageIds = newMessages.map { it.id }
        // Drops every stored id missing from newMessages. For example, stored {a, b} with new [b,
        // c] removes a.
        val deleteMessageIds = sharedPreferences.all
            .filterKeys { !messageIds.contains(it) }

        sharedPreferences.edit {
            for (key in deleteMessageIds.keys) {
                remove(key)
            }
        }
    }

    override fun recordTriggerTimes(messages: Collection<Message>) {
        // The whole batch shares one timestamp, read once.
        val timestamp = getCurrentTimestampSeconds()

        sharedPreferences.edit {
            for (message in messages) {
                putLong(message.id, timestamp)
            }
        }
    }

}
