/*
 * Beacon subclass whose CREATOR builds ParcelableBeacon instances rather than Beacon instances. It
 * reuses Beacon's parcel layout unchanged.
 */
package app.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Beacon subclass with its own Parcelable creator.
 */
public class ParcelableBeacon extends Beacon {

    public static final Parcelable.Creator<ParcelableBeacon> CREATOR = new Parcelable.Creator() {

        @Override
        public ParcelableBeacon createFromParcel(Parcel in) {
            return new ParcelableBeacon(in);
        }

        @Override
        public ParcelableBeacon[] newArray(int size) {
            return new ParcelableBeacon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public ParcelableBeacon() {}

    public ParcelableBeacon(Parcel in) {
        // Reads the parcel with Beacon's field order, which matches the writeToParcel below.
        super(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }
}
