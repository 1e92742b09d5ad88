/*
 * Holds six flags saying whether GPS, network location and BLE are usable and whether they are
 * present, and writes them as safe-parcel booleans. The usable flags take field numbers 1 to 3 and
 * the present flags 4 to 6, each group in GPS, network, BLE order, so any reader must use this
 * same numbering.
 */
package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LocationSettingsStates extends AbstractSafeParcelable {
    /**
     * Decoding goes through this creator, which must map fields 1 to 6 back to the constructor
     * arguments in the same order.
     */
    public static final Parcelable.Creator<LocationSettingsStates> CREATOR = new LocationSettingsStatesCreator();
    private final boolean gpsUsable;
    private final boolean networkLocationUsable;
    private final boolean bleUsable;
    private final boolean gpsPresent;
    private final boolean networkLocationPresent;
    private final boolean blePresent;

    /**
     * Argument order matches the field numbers: the three usable flags first, then the three
     * present flags, so swapping two arguments silently swaps those states.
     */
    public LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable, boolean gpsPresent, boolean networkLocationPresent, boolean blePresent) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
        this.bleUsable = bleUsable;
        this.gpsPresent = gpsPresent;
        this.networkLocationPresent = networkLocationPresent;
        this.blePresent = blePresent;
    }

    public boolean isBlePresent() {
        return blePresent;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkLocationPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkLocationUsable;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        // Reserves room for the object length, which finishObjectHeader fills in from headerStart,
        // so every field write must come between the two calls.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        // For example, a device with GPS present but switched off writes false for field 1 and
        // true for field 4.
        SafeParcelWriter.writeBoolean(parcel, 1, gpsUsable);
        SafeParcelWriter.writeBoolean(parcel, 2, networkLocationUsable);
        SafeParcelWriter.writeBoolean(parcel, 3, bleUsable);
        SafeParcelWriter.writeBoolean(parcel, 4, gpsPresent);
        SafeParcelWriter.writeBoolean(parcel, 5, networkLocationPresent);
        SafeParcelWriter.writeBoolean(parcel, 6, blePresent);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
