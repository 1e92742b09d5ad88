/*
 * Rebuilds a SettingsCheckRequest from its safe-parcel encoding: a typed list of LocationRequest
 * objects as field 1 and two boolean flags as fields 2 and 3.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class LocationSettingsRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Both flags default to false and the list to null when their fields are absent, so an
        // empty object yields a request with a null list.
        boolean thirdFlag = false;
        boolean secondFlag = false;
        ArrayList requests = null;
        while (parcel.dataPosition() < end) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                // Each list element is decoded with LocationRequest.CREATOR.
                requests = SafeParcelReader.createTypedList(parcel, readHeader, LocationRequest.CREATOR);
            } else if (fieldId == 2) {
                secondFlag = SafeParcelReader.readBoolean(parcel, readHeader);
            } else if (fieldId != 3) {
                // Unknown field ids are skipped by their encoded size rather than rejected.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                thirdFlag = SafeParcelReader.readBoolean(parcel, readHeader);
            }
        }
        // Throws if reading did not stop exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SettingsCheckRequest(requests, secondFlag, thirdFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SettingsCheckRequest[size];
    }
}
