package app.timer

/**
 * An alarm set for the next time the present messages change.
 */
interface Timer {
    /**
     * Clears the pending alarm.
     */
    fun stop()

    /**
     * Sets the alarm for the next change, or clears it when none lies ahead.
     */
    suspend fun schedule()
}
