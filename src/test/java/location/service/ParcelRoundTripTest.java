/*
 * Sends location-service parcelables through Android Parcel bytes under Robolectric and checks
 * that their values come back. bytes() writes an object and copies out the marshalled array, and
 * read() loads such an array into a fresh Parcel and rebuilds the object through its Creator. The
 * tests check either the getters or whether re-marshalling gives the same bytes. The last test
 * writes a SafeParcel object by hand, with a field id the reader does not know placed ahead of
 * fields 1 to 4.
 */
package location.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * The returned array is later compared byte for byte, so two objects that write the same
     * fields in the same order give equal arrays.
     */
    private static byte[] bytes(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    private static <T> T read(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // The position is reset to 0 so that the creator reads the object from the first byte that
        // was loaded.
        parcel.setDataPosition(0);
        T value = creator.createFromParcel(parcel);
        parcel.recycle();
        return value;
    }

    @Test
    public void settingsResultAndStatesComeBackWithTheirValues() {
        // The asserts below expect gps, network and BLE usable, then gps, network and BLE present,
        // to return these six values in turn.
        LocationSettingsStates states = new LocationSettingsStates(true, false, false, true, true, false);
        LocationSettingsResult result = new LocationSettingsResult(new Status(6, "off"), states);

        LocationSettingsResult back = read(bytes(result), LocationSettingsResult.CREATOR);

        assertEquals(6, back.getStatus().getStatusCode());
        assertEquals("off", back.getStatus().getStatusMessage());
        LocationSettingsStates s = back.getLocationSettingsStates();
        assertTrue(s.isGpsUsable());
        assertFalse(s.isNetworkLocationUsable());
        assertFalse(s.isBleUsable());
        assertTrue(s.isGpsPresent());
        assertTrue(s.isNetworkLocationPresent());
        assertFalse(s.isBlePresent());
    }

    @Test
    public void requestsComeBackWithTheirValues() {
        LocationRequest gps = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000);
        SettingsCheckRequest request = new SettingsCheckRequest(Arrays.asList(gps), true, true);

        SettingsCheckRequest back = read(bytes(request), SettingsCheckRequest.CREATOR);
        assertEquals(Arrays.asList(gps), back.getLocationRequests());
        assertTrue(back.getNeedBle());
        // Equal bytes after the round trip cover every field the object writes, not only those
        // that have a getter here.
        assertArrayEquals(bytes(request), bytes(back));

        InternalLocationRequest internal = new InternalLocationRequest(3, 4, 5L, 6L);
        // Only the bytes are compared for this type, because no getter of it is checked in this
        // test.
        assertArrayEquals(bytes(internal), bytes(read(bytes(internal), InternalLocationRequest.CREATOR)));
    }

    @Test
    public void unknownFieldIsSkipped() {
        Parcel parcel = Parcel.obtain();
        // The header spans every field written until finishObjectHeader. Field 9 comes first, so
        // the reader must pass over an unknown id before it reaches fields 1 to 4.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 9, "from a newer writer", false);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeInt(parcel, 2, 4);
        SafeParcelWriter.writeLong(parcel, 3, 5L);
        SafeParcelWriter.writeLong(parcel, 4, 6L);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        byte[] withExtra = parcel.marshall();
        parcel.recycle();

        InternalLocationRequest back = read(withExtra, InternalLocationRequest.CREATOR);

        // The result must marshal exactly like an object built from the same four values, which
        // shows that the extra string left no trace.
        assertArrayEquals(bytes(new InternalLocationRequest(3, 4, 5L, 6L)), bytes(back));
    }
}
