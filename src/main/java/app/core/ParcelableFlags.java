package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class ParcelableFlags extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableFlags> CREATOR = new ParcelableFlagsCreator();
    public final boolean isEnabled;
    public final boolean isVisible;
    public final int level;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeBoolean(parcel, 2, this.isEnabled);
        ParcelWriter.writeBoolean(parcel, 3, this.isVisible);
        ParcelWriter.writeInt(parcel, 4, this.level);
        ParcelWriter.finishHeader(parcel, header);
    }

    public ParcelableFlags(boolean isEnabled, boolean isVisible, int level) {
        this.isEnabled = isEnabled;
        this.isVisible = isVisible;
        this.level = level;
    }
}
