package app.timer

/**
 * Reads the current time from the clock it is built with.
 */
class TimeSource(private val clock: () -> Long) {
    fun getCurrentTimestampSeconds(): Long = clock()

    /**
     * The next time the present messages change, and whether a message starts or stops then.
     */
    data class EndpointResult(val timestampSeconds: Long, val command: TimerCommand)

    enum class TimerCommand { START, STOP }
}
