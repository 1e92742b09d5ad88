/*
 * SafeParcelable carrying four values that are set once in the constructor; it is written with
 * SafeParcelWriter and rebuilt through LocationRequestInternalCreator.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Two ints and two longs, parcelled as fields 1 to 4 in constructor order.
 */
public final class InternalLocationRequest extends AbstractSafeParcelable {
    /**
     * Parcelable needs a public static field named CREATOR to rebuild the class from a Parcel.
     */
    public static final Parcelable.Creator<InternalLocationRequest> CREATOR = new LocationRequestInternalCreator();

    private final int firstValue;
    private final int secondValue;
    private final long thirdValue;
    private final long fourthValue;

    public InternalLocationRequest(int firstValue, int secondValue, long thirdValue, long fourthValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        // beginObjectHeader writes a header whose length is not yet known and returns where it
        // starts, and finishObjectHeader needs that position to fill in the length once the fields
        // are written.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // The reader finds fields by these ids, so any change to an id must be matched on the
        // reading side.
        SafeParcelWriter.writeInt(parcel, 1, firstValue);
        SafeParcelWriter.writeInt(parcel, 2, secondValue);
        SafeParcelWriter.writeLong(parcel, 3, thirdValue);
        SafeParcelWriter.writeLong(parcel, 4, fourthValue);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
