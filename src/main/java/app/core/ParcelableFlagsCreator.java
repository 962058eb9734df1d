package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields that ParcelableFlags.writeToParcel writes: 2 isEnabled, 3 isVisible, 4 level.
 * Unknown fields are skipped.
 */
public final class ParcelableFlagsCreator implements Parcelable.Creator<ParcelableFlags> {
    @Override
    public ParcelableFlags createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean isEnabled = false;
        boolean isVisible = false;
        int level = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    isEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    isVisible = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    level = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableFlags(isEnabled, isVisible, level);
    }

    @Override
    public ParcelableFlags[] newArray(int size) {
        return new ParcelableFlags[size];
    }
}
