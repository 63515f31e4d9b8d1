/*
 * Describes a circular region by request id, centre and radius, and writes itself to and reads
 * itself from a Parcel.
 */
package app.geofence.model

import android.os.Parcel
import android.os.Parcelable

data class Geofence(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(requestId)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeFloat(radius)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Geofence> {
            // Reads fields in the order writeToParcel writes them; changing one order without the
            // other corrupts every field after the change.
            override fun createFromParcel(parcel: Parcel) = Geofence(
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readFloat()
            )

            override fun newArray(size: Int): Array<out Geofence?> = arrayOfNulls(size)
        }
    }
}
