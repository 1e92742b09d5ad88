package io.emma.android.interfaces;

import io.emma.android.model.internal.EMMAUserLocationInfo;

/**
 * Told when the user's location, or its city, state and country, is known.
 */
public interface EMMAUserLocationChangedInterface {
    /**
     * Any field of userLocation may be null, since none is set at construction.
     */
    void userLocationChangedListener(EMMAUserLocationInfo userLocation);
}
