/*
 * Flattens a proximity message, its trigger rules, display content and attached beacon and
 * geofence lists into an Android Parcel and rebuilds it from one. Message.writeToParcel writes the
 * id and type name, then hands off to Trigger and Content, then writes each list as a count
 * followed by its items. MessageCreator reads the same fields back in exactly that order. Trigger
 * and Content follow the same pattern with their own creators, so any field added to a writer must
 * be added at the same position in the matching reader.
 */
package app.message.model

import android.os.Parcel
import android.os.Parcelable
import app.beacon.common.Beacon
import app.geofence.model.Geofence

data class Message(
  val id: String,
  val type: MessageType,
  val trigger: Trigger,
  val content: Content,
  val beacons: ArrayList<Beacon>,
  val geofences: ArrayList<Geofence>
) : Parcelable {

  /**
   * Accepts any collections and copies them into new ArrayLists, so the message holds its own
   * lists and later changes to the caller's collections do not show up in it.
   */
  constructor(
    id: String,
    type: MessageType,
    trigger: Trigger,
    content: Content,
    beacons: Collection<Beacon>,
    geofences: Collection<Geofence>
  ) : this(
    id,
    type,
    trigger,
    content,
    ArrayList<Beacon>(beacons),
    ArrayList<Geofence>(geofences)
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    // The enum is stored by name, and reading it back with valueOf throws IllegalArgumentException
    // if a constant is renamed or removed between write and read.
    dest.writeString(type.name)
    trigger.writeToParcel(dest, 0)
    content.writeToParcel(dest, 0)
    dest.writeInt(beacons.size)
    // map is used only for its side effect of writing each beacon, and the resulting list is
    // discarded.
    beacons.map { it.writeToParcel(dest, 0) }
    dest.writeInt(geofences.size)
    geofences.map { it.writeToParcel(dest, 0) }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Message> = MessageCreator()
  }

  class MessageCreator : Parcelable.Creator<Message> {
    override fun createFromParcel(source: Parcel): Message {
      // A null id or type string in the parcel throws NullPointerException at these non-null
      // assertions.
      val id = source.readString()!!
      val type = MessageType.valueOf(source.readString()!!)
      val trigger = Trigger.CREATOR.createFromParcel(source)
      val content = Content.CREATOR.createFromParcel(source)
      // Each list is written as its size followed by the items themselves
      val beaconCount = source.readInt()
      // The capacity is presized from the written count; for example, 3 beacons are read as the
      // int 3 followed by three beacon records.
      val beacons = ArrayList<Beacon>(beaconCount)
      repeat(beaconCount) { beacons.add(Beacon.CREATOR.createFromParcel(source)) }
      val geofenceCount = source.readInt()
      val geofences = ArrayList<Geofence>(geofenceCount)
      repeat(geofenceCount) { geofences.add(Geofence.CREATOR.createFromParcel(source)) }
      return Message(id, type, trigger, content, beacons, geofences)
    }

    override fun newArray(size: Int): Array<Message?> = arrayOfNulls(size)
  }

  enum class MessageType {
    PROXIMITY_MESSAGE, UNKNOWN
  }

  data class Trigger(
    val startTimestampSeconds: Long?,
    val endTimestampSeconds: Long?,
    val isForegroundOnly: Boolean,
    val type: TriggerType,
    val triggerDistanceMeters: Float?,
    val minimumRecurringSeconds: Long?
  ) : Parcelable {
    enum class TriggerType {
      ENTER,
      EXIT
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // Each nullable field is written as a presence flag: 1 followed by the value, or 0 alone. A
      // null start time therefore takes one int, while a set one takes an int and a long.
      if (startTimestampSeconds != null) {
        dest.writeInt(1)
        dest.writeLong(startTimestampSeconds)
      } else {
        dest.writeInt(0)
      }
      if (endTimestampSeconds != null) {
        dest.writeInt(1)
        dest.writeLong(endTimestampSeconds)
      } else {
        dest.writeInt(0)
      }
      dest.writeInt(if (isForegroundOnly) 1 else 0)
      dest.writeString(type.name)

      if (triggerDistanceMeters != null) {
        dest.writeInt(1)
        dest.writeFloat(triggerDistanceMeters)
      } else {
        dest.writeInt(0)
      }
      if (minimumRecurringSeconds != null) {
        dest.writeInt(1)
        dest.writeLong(minimumRecurringSeconds)
      } else {
        dest.writeInt(0)
      }
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Trigger> = TriggerCreator()
    }

    class TriggerCreator : Parcelable.Creator<Trigger> {
      /**
       * Arguments are evaluated in declaration order, which matches the write order. Each run
       * block reads the flag first and reads the value only when the flag is nonzero.
       */
      override fun createFromParcel(source: Parcel) = Trigger(
        source.run {
          if (readInt() != 0) readLong() else null
        },
        source.run {
          if (readInt() != 0) readLong() else null
        },
        source.readInt() != 0,
        TriggerType.valueOf(source.readString()!!),
        source.run {
          if (readInt() != 0) readFloat() else null
        },
        source.run {
          if (readInt() != 0) readLong() else null
        }
      )

      override fun newArray(size: Int): Array<Trigger?> = arrayOfNulls(size)
    }
  }

  data class Content(
    val title: String,
    val body: String?,
    val link: String?,
    val imageUrl: String?,
    val imageDescription: String?
  ) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      // writeString accepts null, so the optional strings come back as null, while title is read
      // back with a non-null assertion.
      dest.writeString(title)
      dest.writeString(body)
      dest.writeString(link)
      dest.writeString(imageUrl)
      dest.writeString(imageDescription)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Content> = ContentCreator()
    }

    class ContentCreator : Parcelable.Creator<Content> {
      override fun createFromParcel(source: Parcel) = Content(
        source.readString()!!,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
      )

      override fun newArray(size: Int): Array<Content?> = arrayOfNulls(size)
    }
  }
}
