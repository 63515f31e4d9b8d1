/*
 * Robolectric tests of ParcelableBeacon: a Parcel round trip, distance caching and the static
 * switches on Beacon. Those statics are shared by all beacons, so reset() restores them after each
 * test.
 */
package app.beacon2

import android.os.Parcel
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.distance.DistanceCalculator
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    /**
     * Two identifiers, a given address, type t, tx power -59, RSSI -70 and one major value, so
     * every beacon differs only by address.
     */
    private fun beacon(address: String) = ParcelableBeacon().apply {
        identifiers.addAll(listOf(Identifier.parse("1"), Identifier.parse("2")))
        bluetoothAddress = address
        type = "t"
        txPowerOverride = -59.0
        rssi = -70
        majorValues.add(3L)
    }

    @After
    fun reset() {
        Beacon.distanceCalculator = null
        Beacon.useBluetoothAddress = false
    }

    @Test
    fun parcelRoundTrip() {
        val parcel = Parcel.obtain()
        beacon("A").writeToParcel(parcel, 0)
        // The parcel must be rewound to the start before it is read back.
        parcel.setDataPosition(0)
        val copy = ParcelableBeacon.CREATOR.createFromParcel(parcel)
        assertEquals(beacon("A"), copy)
        // With no calculator the distance is -1 after the round trip, while the other fields
        // survive it.
        assertEquals(listOf(-1.0, -59.0, listOf(3L), "A"), listOf(copy.distance, copy.txPowerOverride, copy.majorValues, copy.bluetoothAddress))
    }

    @Test
    fun distanceIsCalculatedOnceAndCached() {
        val early = beacon("A")
        // Without a calculator the distance is -1, and that result stays cached even after one is
        // set. A new beacon gets (-59 - -70) / 10 = 1.1.
        assertEquals(-1.0, early.getDistance(), 0.0)
        Beacon.distanceCalculator = DistanceCalculator { txPower, rssi -> (txPower - rssi) / 10.0 }
        assertEquals(-1.0, early.getDistance(), 0.0)
        assertEquals(1.1, beacon("A").getDistance(), 1e-9)
    }

    @Test
    fun equalityAndDescription() {
        // By default equality ignores the address, so A equals B; with useBluetoothAddress on,
        // they differ.
        assertEquals(beacon("A"), beacon("B"))
        assertNotEquals(beacon("A"), ParcelableBeacon())
        Beacon.useBluetoothAddress = true
        assertNotEquals(beacon("A"), beacon("B"))
        // The description lists the identifiers and type, but not the address or RSSI.
        assertEquals("id1: 1 id2: 2 type t", beacon("A").toString())
    }
}
