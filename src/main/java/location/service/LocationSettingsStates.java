package location.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Six setting flags parcelled as boolean fields 1 to 6, in constructor order.
 */
public final class LocationSettingsStates extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationSettingsStates> CREATOR = new LocationSettingsStatesCreator();
    private final boolean firstState;
    private final boolean secondState;
    private final boolean thirdState;
    private final boolean fourthState;
    private final boolean fifthState;
    private final boolean sixthState;

    /**
     * Arguments map to parcel fields 1 to 6 in this order; swapping two silently swaps their
     * meaning on the reading side.
     */
    public LocationSettingsStates(boolean firstState, boolean secondState, boolean thirdState, boolean fourthState, boolean fifthState, boolean sixthState) {
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
        this.sixthState = sixthState;
    }

    public boolean getSixthState() {
        return sixthState;
    }

    public boolean getThirdState() {
        return thirdState;
    }

    public boolean getFourthState() {
        return fourthState;
    }

    public boolean getFirstState() {
        return firstState;
    }

    public boolean getFifthState() {
        return fifthState;
    }

    public boolean getSecondState() {
        return secondState;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flag) {
        // Field ids here are the wire contract; renumbering one breaks any reader built against
        // the old ids.
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, firstState);
        SafeParcelWriter.writeBoolean(parcel, 2, secondState);
        SafeParcelWriter.writeBoolean(parcel, 3, thirdState);
        SafeParcelWriter.writeBoolean(parcel, 4, fourthState);
        SafeParcelWriter.writeBoolean(parcel, 5, fifthState);
        SafeParcelWriter.writeBoolean(parcel, 6, sixthState);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
