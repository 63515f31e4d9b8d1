package app.timer

/**
 * An alarm set for a given time.
 */
interface TimerCallback {
    /**
     * Sets the alarm for timestampSeconds, replacing any earlier one.
     */
    fun schedule(timestampSeconds: Long)

    /**
     * Clears the pending alarm.
     */
    fun reset()
}
