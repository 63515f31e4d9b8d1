package app.beacon.campaign

import app.campaign.repository.MessageDao
import app.message.model.Message

/**
 * Bound reference producing the last time the message has been triggered.
 */
fun LastTriggerTimestampAdapter(dao: MessageDao): (Message) -> Long? = dao::getLastTriggerTimestampSeconds
