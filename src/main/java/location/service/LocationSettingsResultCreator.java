/*
 * Rebuilds a LocationSettingsResult from its safe-parcel encoding, decoding field 1 as a Status
 * and field 2 as LocationSettingsStates, each with its own CREATOR.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationSettingsResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Both values stay null when their fields are absent, so the result built below can hold
        // null members.
        Status status = null;
        LocationSettingsStates locationSettingsStates = null;
        while (parcel.dataPosition() < end) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                status = SafeParcelReader.createParcelable(parcel, readHeader, Status.CREATOR);
            } else if (fieldId != 2) {
                // Unknown field ids are skipped by their encoded size rather than rejected.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                locationSettingsStates = SafeParcelReader.createParcelable(parcel, readHeader, LocationSettingsStates.CREATOR);
            }
        }
        // Throws if reading did not stop exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LocationSettingsResult(status, locationSettingsStates);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationSettingsResult[size];
    }
}
