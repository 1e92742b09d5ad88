/*
 * Carries a status together with the device's location settings states back from the service. Both
 * are written as safe-parcel fields 1 and 2, the same numbering LocationSettingsResultCreator
 * reads back.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LocationSettingsResult extends AbstractSafeParcelable implements Result {
    /**
     * Decoding goes through this creator, which maps fields 1 and 2 back to the constructor
     * arguments.
     */
    public static final Parcelable.Creator<LocationSettingsResult> CREATOR = new LocationSettingsResultCreator();

    private final Status status;
    private final LocationSettingsStates locationSettingsStates;

    public LocationSettingsResult(Status status, LocationSettingsStates locationSettingsStates) {
        this.status = status;
        this.locationSettingsStates = locationSettingsStates;
    }

    public final LocationSettingsStates getLocationSettingsStates() {
        return this.locationSettingsStates;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // The final false means a null value writes no field at all, so a result built with a null
        // status decodes with status null again.
        SafeParcelWriter.writeParcelable(parcel, 1, getStatus(), flag, false);
        SafeParcelWriter.writeParcelable(parcel, 2, getLocationSettingsStates(), flag, false);
        // Fills in the object length reserved at headerStart, so every field write must come
        // between these two calls.
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
