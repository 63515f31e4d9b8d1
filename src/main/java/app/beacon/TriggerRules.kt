package app.beacon

import app.beacon.campaign.MessagesByTimeResult
import app.campaign.repository.MessageRepository
import app.message.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * A foreground-only message may trigger only while the app is in the foreground.
 */
fun Message.isForegroundCompatible(isAppRunningInForeground: () -> Boolean): Boolean =
    !trigger.isForegroundOnly || isAppRunningInForeground()

/**
 * True when the message was last triggered less than minimumRecurringSeconds before timestamp.
 * A message never triggered, or without a minimum interval, is never within it.
 */
fun Message.isWithinMinimumRecurringInterval(
    timestamp: Long,
    getLastTriggerTimestampSeconds: (Message) -> Long?
): Boolean {
    val minimumRecurringSeconds = trigger.minimumRecurringSeconds ?: return false
    val lastTriggerTimestamp = getLastTriggerTimestampSeconds(this) ?: return false
    return timestamp - lastTriggerTimestamp < minimumRecurringSeconds
}

fun isScopeActive(coroutineScope: CoroutineScope): Boolean = coroutineScope.isActive

/**
 * Sorts the messages by their active window [start, end): past once the end is reached, future
 * while the start lies ahead, present otherwise. A null bound is open.
 */
suspend fun getMessagesByTime(
    campaignDataRepository: MessageRepository,
    timestamp: Long
): MessagesByTimeResult {
    val (past, notPast) = campaignDataRepository.getMessages().partition { message ->
        message.trigger.endTimestampSeconds?.let { it <= timestamp } ?: false
    }
    val (future, present) = notPast.partition { message ->
        message.trigger.startTimestampSeconds?.let { it > timestamp } ?: false
    }
    return MessagesByTimeResult(past, present, future)
}

/**
 * Orders distances nearest first.
 */
fun compareDistances(first: Float, second: Float): Int = first.compareTo(second)
