/*
 * Parcelable location entry with a name, a value and an id; the id alone decides equality and hash
 * code, and the name serves as its string form for display.
 */
package com.mivevex.android.shared.location;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationItem implements Parcelable {

    public static final Parcelable.Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel parcel) {
            return new LocationItem(parcel);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    private final String mName;
    private final String mValue;
    private final long mId;

    public LocationItem(String name, String value, long id) {
        mName = name;
        mValue = value;
        mId = id;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would mix up the fields.
     */
    private LocationItem(Parcel parcel) {
        mName = parcel.readString();
        mValue = parcel.readString();
        mId = parcel.readLong();
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public long getId() {
        return mId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items with the same id are equal even if their names or values differ.
        return obj instanceof LocationItem && ((LocationItem) obj).mId == mId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves; for example id 0x100000001 gives
        // 1 ^ 1 = 0.
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mName);
        parcel.writeString(mValue);
        parcel.writeLong(mId);
    }
}
