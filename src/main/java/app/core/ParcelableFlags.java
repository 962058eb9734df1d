/*
 * Immutable pair of flags plus a level, written into a Parcel through SafeParcelWriter and exposed
 * to Android through CREATOR.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class ParcelableFlags extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableFlags> CREATOR = new ParcelableFlagsCreator();
    public final boolean isEnabled;
    public final boolean isVisible;
    public final int level;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader and finishObjectHeader have to bracket the field writes. A reader of
        // this parcel must expect the same field ids, 2 through 4, each with the same type.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 2, this.isEnabled);
        SafeParcelWriter.writeBoolean(parcel, 3, this.isVisible);
        SafeParcelWriter.writeInt(parcel, 4, this.level);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    public ParcelableFlags(boolean isEnabled, boolean isVisible, int level) {
        this.isEnabled = isEnabled;
        this.isVisible = isVisible;
        this.level = level;
    }
}
