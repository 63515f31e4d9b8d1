/*
 * Holds one beacon row as getBeaconsByMessageId returns it, with a data class that carries the
 * values and a multi-line toString.
 */
package app.beacon.store

interface BeaconTable {
    val uuid: String
    val majorIdentifier: Long?
    val minorIdentifier: Long?
    val latitude: Double
    val longitude: Double

    data class BeaconTableImpl(
          override val uuid: String,
          override val majorIdentifier: Long?,
          override val minorIdentifier: Long?,
          override val latitude: Double,
          override val longitude: Double
      ): BeaconTable {

        /**
         * trimMargin strips everything up to each leading '|', so each field prints on its own
         * indented line under the header.
         */
        override fun toString(): String = """
    |BeaconTable.Impl [
    |  uuid: $uuid
    |  majorIdentifier: $majorIdentifier
    |  minorIdentifier: $minorIdentifier
    |  latitude: $latitude
    |  longitude: $longitude
    |]
    """.trimMargin()
    }

}
