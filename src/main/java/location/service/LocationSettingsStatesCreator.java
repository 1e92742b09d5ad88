/*
 * Rebuilds a LocationSettingsStates from a safe-parcel object: it reads field headers up to the
 * object's end, keeps the boolean of each field numbered 1 to 6 in the matching slot, and passes
 * the six slots in field order to the constructor.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads LocationSettingsStates from boolean fields 1 to 6; an absent field is false.
 */
public final class LocationSettingsStatesCreator implements Parcelable.Creator<LocationSettingsStates> {
    @Override
    public LocationSettingsStates createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean[] states = new boolean[6];
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Field n lands in slot n-1, so a parcel holding only field 3 as true yields true for
            // the third argument and false for the rest. A repeated field keeps its last value,
            // and any other number is skipped so extra fields do not stop the read.
            if (fieldId >= 1 && fieldId <= 6) {
                states[fieldId - 1] = SafeParcelReader.readBoolean(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LocationSettingsStates(states[0], states[1], states[2], states[3], states[4], states[5]);
    }

    @Override
    public LocationSettingsStates[] newArray(int size) {
        return new LocationSettingsStates[size];
    }
}
