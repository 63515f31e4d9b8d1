package app.place.converter

import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Attempts to parse the timestamp string, which should be of the form "yyyy-MM-dd'T'HH:mm:ssX",
 * and converts it to seconds since the Unix epoch.
 * Returns null if it cannot be parsed by the correct format.
 */
object TimestampParser {

  private val dateFormat: DateFormat by lazy { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX") }

  fun parseToEpochSeconds(timestamp: String?): Long? = if (timestamp == null) null else try {
    // Date.time is in milliseconds and integer division truncates, so 1999 ms gives 1 second.
    dateFormat.parse(timestamp).time / 1000
  } catch (e: Throwable) {
    null
  }
}
