/*
 * Holds the location requests and two flags, and writes them as a safe-parcel object whose field
 * numbers 1, 2 and 3 a reader must match; CREATOR supplies the reading side.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationRequest;

import java.util.List;

/**
 * The location requests whose settings are to be checked, parcelled as field 1 (the requests),
 * field 2 (always show) and field 3 (BLE needed).
 */
public final class SettingsCheckRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SettingsCheckRequest> CREATOR = new LocationSettingsRequestCreator();

    private final List<LocationRequest> locationRequests;
    private final boolean alwaysShow;
    private final boolean needBle;

    /**
     * The list is kept as given, not copied here, so later changes by the caller show in
     * getLocationRequests and in what is parcelled.
     */
    public SettingsCheckRequest(List<LocationRequest> locationRequests, boolean alwaysShow, boolean needBle) {
        this.locationRequests = locationRequests;
        this.alwaysShow = alwaysShow;
        this.needBle = needBle;
    }

    public final List<LocationRequest> getLocationRequests() {
        return locationRequests;
    }

    public final boolean getNeedBle() {
        return needBle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        // beginObjectHeader returns where the header sits so finishObjectHeader can fill in the
        // object's length once the fields are written; every field write must fall between the two
        // calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeTypedList(parcel, 1, locationRequests, false);
        SafeParcelWriter.writeBoolean(parcel, 2, alwaysShow);
        SafeParcelWriter.writeBoolean(parcel, 3, needBle);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
