/*
 * Holds one beacon's identifiers and coordinates and copies them through an Android Parcel. create
 * is the normalizing entry point: it lowercases the UUID, turns identifiers outside 0..65535 into
 * null and sets accuracy afterwards. writeToParcel and createFromParcel must keep the same field
 * order. accuracy is not written, so a beacon read back from a parcel has null accuracy.
 */
package app.beacon.common

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

data class Beacon(
    val uuid: String,
    val majorIdentifier: Int?,
    val minorIdentifier: Int?,
    val latitude: Double,
    val longitude: Double,
) : Parcelable {

    /**
     * Declared in the body, so the data class equals, hashCode, toString and copy ignore it.
     */
    var accuracy: Float? = null

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        // Each nullable identifier is written as a flag and then the value: major 5 writes 1, 5,
        // while null writes only 0.
        if (majorIdentifier != null) {
            parcel.writeInt(1)
            parcel.writeInt(majorIdentifier)
        } else {
            parcel.writeInt(0)
        }
        if (minorIdentifier != null) {
            parcel.writeInt(1)
            parcel.writeInt(minorIdentifier)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    class BeaconCreator : Parcelable.Creator<Beacon> {
        /**
         * Arguments are evaluated left to right, so the reads follow the write order, and a
         * nonzero flag means a value follows.
         */
        override fun createFromParcel(parcel: Parcel) = Beacon(
            parcel.readString()!!,
            if (parcel.readInt() != 0) parcel.readInt() else null,
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readDouble(),
            parcel.readDouble()
        )

        override fun newArray(size: Int): Array<Beacon?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Parceling looks up a static field named CREATOR, which JvmField exposes.
         */
        @JvmField
        val CREATOR = BeaconCreator()

        fun create(
            uuid: String,
            majorIdentifier: Int?,
            minorIdentifier: Int?,
            latitude: Double = 0.0,
            longitude: Double = 0.0,
            accuracy: Float? = null
        ): Beacon {
            val sanitizedUuid = uuid.lowercase(Locale.getDefault())
            val sanitizedMajorIdentifier =
                if (isValidIdentifier(majorIdentifier)) majorIdentifier else null
            val sanitizedMinorIdentifier =
                if (isValidIdentifier(minorIdentifier)) minorIdentifier else null
            val beacon = Beacon(
                sanitizedUuid,
                sanitizedMajorIdentifier,
                sanitizedMinorIdentifier,
                latitude,
                longitude
            )
            beacon.accuracy = accuracy
            return beacon
        }

        /**
         * Null or outside 0..65535 fails. For example, 70000 is stored as null, and 0 is kept.
         */
        fun isValidIdentifier(identifier: Int?) = identifier != null && identifier in 0..65535
    }
}
