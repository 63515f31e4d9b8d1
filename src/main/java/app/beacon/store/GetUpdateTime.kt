/*
 * Wraps the single nullable timestamp that getUpdateTime reads and insertUpdateTime writes.
 */
package app.beacon.store

interface GetUpdateTime {
    val timestampSeconds: Long?

    data class GetUpdateTimeImpl(
        override val timestampSeconds: Long?

    ): GetUpdateTime {

    override fun toString(): String = """
    |GetUpdateTime.Impl [
    |  timestampSeconds: $timestampSeconds
    |]
    """.trimMargin()
    }

}
