/*
 * Rebuilds an InternalLocationRequest from its safe-parcel encoding by reading tagged fields until
 * the object's end offset, then passing the four values to the constructor in field-number order.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the absolute parcel position where this object's data ends; the loop reads one
        // field header at a time until reaching it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults apply to any field absent from the parcel: fields 1 and 2 stay 1, fields 3 and
        // 4 stay -1.
        long fourthValue = -1;
        long thirdValue = -1;
        int firstValue = 1;
        int secondValue = 1;
        while (parcel.dataPosition() < end) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                firstValue = SafeParcelReader.readInt(parcel, readHeader);
            } else if (fieldId == 2) {
                secondValue = SafeParcelReader.readInt(parcel, readHeader);
            } else if (fieldId == 3) {
                thirdValue = SafeParcelReader.readLong(parcel, readHeader);
            } else if (fieldId != 4) {
                // Unknown field ids are skipped by their encoded size, so data carrying extra
                // fields still decodes.
                SafeParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                fourthValue = SafeParcelReader.readLong(parcel, readHeader);
            }
        }
        // Throws if reading did not stop exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new InternalLocationRequest(firstValue, secondValue, thirdValue, fourthValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new InternalLocationRequest[size];
    }
}
