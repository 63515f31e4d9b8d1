/*
 * Describes one detected beacon: its identifiers, major and minor values, signal fields and
 * counters. The Parcel constructor and writeToParcel share a fixed field order, so each must
 * change along with the other. getDistance fills the distance lazily from the static calculator
 * and caches it. equals and hashCode compare the identifier list, plus the bluetooth address when
 * the static useBluetoothAddress flag is set. buildDescription produces the text that both
 * toString and hashCode rely on.
 */
package app.beacon2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.distance.DistanceCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A detected beacon: its identifiers, signal values and an estimated distance.
 */
public class Beacon implements Parcelable, Serializable {
    /**
     * Shared empty list that cannot be modified; any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static final List<Long> EMPTY_LONGS = Collections.unmodifiableList(new ArrayList<Long>());
    public int secondaryCount = 0;
    public int primaryCount = 0;

    /**
     * When true, the bluetooth address also takes part in equals and hashCode.
     */
    public static boolean useBluetoothAddress = false;

    /**
     * Calculator used by getDistance; while it is not set the distance is -1.
     */
    public static DistanceCalculator distanceCalculator = null;

    public List<Identifier> identifiers;
    /**
     * Null means the distance has not been computed yet; getDistance fills it in once and then
     * returns the cached value.
     */
    public Double distance;
    public int txPower;
    /**
     * When non-null, this value takes the place of txPower in the distance calculation.
     */
    public Double txPowerOverride = null;

    public int dataFormat;
    public String bluetoothAddress;
    public int beaconType;
    public int rssi = -1;
    public List<Long> majorValues;
    public List<Long> minorValues;
    public int manufacturerId;
    public String uuid;
    public String type;
    public boolean active = false;


    /**
     * Starts with empty lists and a null distance, so the first getDistance call computes the
     * distance.
     */
    public Beacon() {
        identifiers = new ArrayList<>(1);
        majorValues = new ArrayList<>(1);
        minorValues = new ArrayList<>(1);
    }

    @Deprecated
    public Beacon(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; any mismatch shifts
        // every later read.
        int count = in.readInt();
        identifiers = new ArrayList<Identifier>(count);
        for (int i=0; i < count; i++) {
            identifiers.add(Identifier.parse(in.readString()));
        }
        // Restores the distance value the sender wrote, so getDistance on the copy returns it
        // without recomputing.
        this.distance = in.readDouble();
        this.txPower = in.readInt();
        this.dataFormat = in.readInt();
        this.bluetoothAddress = in.readString();
        this.beaconType = in.readInt();
        this.rssi = in.readInt();


        count = in.readInt();
        majorValues = new ArrayList<>(count);
        for (int i=0; i < count; i++) {
            majorValues.add(in.readLong());
        }

        count = in.readInt();
        minorValues = new ArrayList<Long>(count);
        for (int i=0; i < count; i++) {
            minorValues.add(in.readLong());
        }
        this.manufacturerId = in.readInt();
        this.uuid = in.readString();
        this.type = in.readString();
        this.active = in.readByte() != 0;
        // writeValue allows a null override, so readValue is used here to get back either a Double
        // or null.
        this.txPowerOverride = (Double) in.readValue(null);
        this.primaryCount = in.readInt();
        this.secondaryCount = in.readInt();
    }

    @Override
    @Deprecated
    public int describeContents() {
        return 0;
    }

    @Override
    @Deprecated
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.identifiers.size());
        for (Identifier id: this.identifiers) {
            out.writeString(id == null ? null : id.toString());
        }

        // Calls getDistance, so the sender computes and caches its distance first, or writes -1
        // when no calculator is set.
        out.writeDouble(this.getDistance());
        out.writeInt(this.txPower);
        out.writeInt(this.dataFormat);
        out.writeString(this.bluetoothAddress);
        out.writeInt(this.beaconType);
        out.writeInt(this.rssi);

        out.writeInt(this.majorValues.size());
        for (Long number: this.majorValues) {
            out.writeLong(number);
        }

        out.writeInt(this.minorValues.size());
        for (Long number: this.minorValues) {
            out.writeLong(number);
        }

        out.writeInt(this.manufacturerId);
        out.writeString(this.uuid);
        out.writeString(this.type);
        out.writeByte((byte) (this.active ? 1 : 0));
        // Written with writeValue so that a null override survives the round trip.
        out.writeValue(this.txPowerOverride);
        out.writeInt(this.primaryCount);
        out.writeInt(this.secondaryCount);
    }

    /**
     * Creator for parcelled beacons.
     */
    @Deprecated
    public static final Parcelable.Creator<Beacon> CREATOR
            = new Parcelable.Creator<Beacon>() {
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /**
     * Returns the estimated distance, computed once and then cached.
     *
     * @return the estimated distance, or -1 when no distance calculator is set
     */
    public double getDistance() {
        if (this.distance == null) {
            // A non-null override wins; for example, an override of -59.7 is used in place of
            // txPower and becomes -59 after the int cast below.
            double txPower = (this.txPowerOverride != null) ? this.txPowerOverride : this.txPower;

            if (Beacon.distanceCalculator != null) {
                // The result is cached, so later changes to rssi, txPower or the calculator have
                // no effect until distance is set back to null.
                this.distance = Beacon.distanceCalculator.calculateDistance((int) txPower, this.rssi);
            } else {
                Log.e("Beacon", "Distance calculator not set.  Distance will bet set to -1");
                // The -1 is cached as well, so setting a calculator afterwards does not recompute
                // the distance for this beacon.
                this.distance = -1.0;
            }
        }

        return this.distance;
    }

    /**
     * True if the passed in object is a beacon that has equal identifiers.
     *
     * If useBluetoothAddress is true then the object must also have the same bluetooth address in order
     * to be considered equal.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject instanceof Beacon == false) {
            return false;
        }
        Beacon otherBeacon = (Beacon) otherObject;

        // List equality compares elements in order, so identifiers that are the same but in a
        // different order are not equal.
        if (identifiers.equals(otherBeacon.identifiers) == false) {
            return false;
        }

        // The address is compared only when the static flag is on, and the flag applies to every
        // beacon at once.
        if (useBluetoothAddress && bluetoothAddress.equals(otherBeacon.bluetoothAddress) == false) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash comes from the description text plus, when useBluetoothAddress is set, the bluetooth
        // address.
        StringBuilder builder = buildDescription();

        if (useBluetoothAddress) {
            builder.append(bluetoothAddress);
        }

        // The hash follows the text, so beacons with the same identifiers, type and, when the flag
        // is set, address share a hash.
        return builder.toString().hashCode();
    }

    @Override
    public String toString() {
        return buildDescription().toString();
    }

    /**
     * For identifiers a and b with type x, this builds "id1: a id2: b type x"; with no identifiers
     * and no type it is empty.
     */
    public final StringBuilder buildDescription() {
        StringBuilder builder = new StringBuilder();
        // One-based counter that numbers the ids and places a space before each one after the
        // first.
        int i = 1;
        for (Identifier identifier : identifiers) {
            if (i > 1) {
                builder.append(" ");
            }
            builder.append("id");
            builder.append(i+"");
            builder.append(": ");
            builder.append((identifier == null) ? "null" : identifier.toString());
            i++;
        }
        if (type != null) {
            builder.append(" type ").append(type);
        }
        return builder;
    }
}
