/*
 * Obtains the device position from Android's LocationManager, stores it, and turns it into city,
 * state and country on a background thread. A start call reads the provider's last known fix and
 * registers this object for updates; each accepted fix is pushed to the device and to an optional
 * callback, first as raw coordinates and again once reverse geocoding finishes. A private state
 * field limits tracking to one run: once a second fix arrives or tracking is stopped or disabled,
 * start calls no longer register for updates.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import io.emma.android.interfaces.EMMAPermissionInterface;
import io.emma.android.interfaces.EMMAUserLocationChangedInterface;
import io.emma.android.model.internal.EMMALocationPrecision;
import io.emma.android.model.internal.EMMAUserLocationInfo;
import io.emma.android.utils.EMMALog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * EMMA Controller to handle Location
 */
public class EMMALocationController extends EMMABaseController implements LocationListener {

    /**
     * Optional; when it is null, changes reach only the device.
     */
    private EMMAUserLocationChangedInterface userLocationChangedListener;

    private LocationManager locationManager;
    /**
     * Null until the first start call, and null passes the start gate just as the started state
     * does.
     */
    private EMMALocationState locationState;
    private Location currentLocation;
    private EMMAUserLocationInfo userLocation;

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, one hour. It serves both as the age gap a fix needs to
     * replace the current one and as the minimum time between provider updates.
     */
    private static final int MINUTES60 = 1000 * 60 * 60;

    /**
     * Constructor
     * @param controller link
     */
    public EMMALocationController(EMMAController controller){
        super(controller);
        this.locationManager = (LocationManager) controller.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.userLocation = new EMMAUserLocationInfo();
    }

    /**
     * Hands the location to the device, so the requests that follow carry it, and notifies the
     * callback if one is registered
     */
    private void notifyUserLocationChanges(){
        // The device is updated before the callback, so a listener that reads the device sees the
        // new value.
        getMainController().getDevice().setLocationInfo(userLocation);
        if (userLocationChangedListener != null){
            userLocationChangedListener.userLocationChangedListener(userLocation);
        }
    }

    /**
     * Get current Location
     * @return current location
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param oldLocation  The current Location fix
     */
    protected boolean isBetterLocation(Location location, Location oldLocation) {
        // A new location is always better than no location
        if (oldLocation == null) {
            return true;
        }
        // The gap must be strictly greater than an hour: current 10:00 and new 10:30 gives
        // 1,800,000, not above 3,600,000, so it is rejected. Exactly one hour later, or any older
        // reading, is rejected too.
        boolean isNewerThanOneHour = (location.getTime()-oldLocation.getTime())>MINUTES60;

        if (isNewerThanOneHour){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Update Current Location
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        // Captured before any change. On the first fix it is true and tracking continues; on any
        // later fix, accepted or not, updates are removed and the state becomes found.
        boolean wasLocationNull = (getCurrentLocation()==null);

        if(isBetterLocation(location, getCurrentLocation())){
            this.currentLocation = location;
            this.userLocation.setLocation(location);
            // Geocoding reads currentLocation, so it must run after the assignment above. The
            // notify that follows sends the coordinates at once, before the async result arrives.
            reverseGeocoding();
            notifyUserLocationChanges();
        }

        if (!wasLocationNull){
            stopTrackingLocation();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Very simple function to get Country, city, state
     */
    void reverseGeocoding () {

        // The result replaces userLocation with a new object rather than updating the one that
        // setLocation filled.
        EMMAReverseGeolocationState stateListener = new EMMAReverseGeolocationState() {
            @Override
            public void onReverseGeolocationFound(EMMAUserLocationInfo userLocationInfo) {
                userLocation = userLocationInfo;
                EMMALocationController.this.notifyUserLocationChanges();
            }
        };
        EMMAReverseGeocodeTask reverseGeocodeTask = new EMMAReverseGeocodeTask(stateListener);

        // AsyncTask runs doInBackground off the main thread and delivers onPostExecute on the UI
        // thread.
        reverseGeocodeTask.execute(getCurrentLocation());
    }

    /**
     * Set the callback notified on user location changes
     */
    public void setUserLocationUpdatedCallback(EMMAUserLocationChangedInterface callback) {
        this.userLocationChangedListener = callback;
    }

    /**
     * Start tracking location using all possible sources
     */
    public void startTrackingLocation(){
        EMMALog.d("Starting location");
        // Both providers are requested, network first; what that does depends on the device
        // controller.
        getMainController().getDeviceController().trackLocation(EMMALocationPrecision.NETWORK);
        getMainController().getDeviceController().trackLocation(EMMALocationPrecision.GPS);
    }

    /**
     * Start tracking location using the source provided
     * @param locationPrecision to select location precision used by app
     */
    public void startTrackingLocation(EMMALocationPrecision locationPrecision){
        // NONE always marks tracking disabled, even after a fix. Nothing in this class sets the
        // state back to started or null, so after disabled or found every call with another
        // precision returns at the next check.
        if (locationPrecision == EMMALocationPrecision.NONE){
            locationState = EMMALocationState.kEMMALocationDisabled;
            return;
        }

        if (locationState == EMMALocationState.kEMMALocationDisabled || locationState == EMMALocationState.kEMMALocationFound){
            return;
        }

        locationState = EMMALocationState.kEMMALocationStarted;

        // When no fix is stored yet, the last known fix is taken straight away. When one is
        // already stored, feeding another through onLocationChanged stops tracking, yet the
        // request below still registers this provider.
        Location lastKnownLocation = null;
        try{
            if(EMMALocationPrecision.GPS == locationPrecision){
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if(EMMALocationPrecision.NETWORK == locationPrecision){
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e ){
            EMMALog.d("Not able to use gps");
        }

        if (lastKnownLocation != null){
            this.onLocationChanged(lastKnownLocation);
        }

        try{
            // Updates arrive at most once per hour, with no minimum distance. Any precision other
            // than GPS or NETWORK registers nothing.
            switch (locationPrecision){
                case GPS:
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINUTES60, 0, this);
                    break;
                case NETWORK:
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINUTES60, 0, this);
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            EMMALog.e("Error finding location");
        }
    }

    /**
     * Only a grant of fine location starts tracking; every other outcome is just logged.
     */
    public void startTrackingLocationWithPermission(){
        EMMAPermissionInterface permissionInterface = new EMMAPermissionInterface() {
            @Override
            public void onPermissionDenied(String permission) {
                EMMALog.i("User denied location permission");
            }

            @Override
            public void onPermissionGranted(String permission, boolean isDialogShown) {
                if(permission.equals("android.permission.ACCESS_FINE_LOCATION")){
                    startTrackingLocation();
                }
            }

            @Override
            public void onPermissionShouldShowRequestPermissionRationale(String permission) {
                EMMALog.i("User should request rationale location permission");
            }

            @Override
            public void onPermissionWaitingForAction(String permission) {
                EMMALog.i("Waiting to accept permissions");
            }
        };

        getMainController().getPermissionsController()
                .checkPermission("android.permission.ACCESS_FINE_LOCATION", permissionInterface);
    }

    public void stopTrackingLocation(){
        // removeUpdates unregisters this listener from every provider, and the found state blocks
        // later start calls.
        locationState = EMMALocationState.kEMMALocationFound;
        locationManager.removeUpdates(this);
    }
 
    /**
     * Auxiliary class to do Geocode on a separate thread
     */

    class EMMAReverseGeocodeTask extends AsyncTask<Location, Void, EMMAUserLocationInfo>{

        private Geocoder geocoder;
        private EMMAReverseGeolocationState stateListener;

        public EMMAReverseGeocodeTask(EMMAReverseGeolocationState stateListener){
            // Locale.ENGLISH makes city, state and country names come back in English whatever the
            // device language.
            this.geocoder = new Geocoder(getMainController().getApplicationContext(), Locale.ENGLISH);
            this.stateListener = stateListener;
        }

        @Override
        protected EMMAUserLocationInfo doInBackground(Location... params) {

            EMMAUserLocationInfo userLocationInfo = new EMMAUserLocationInfo();
            // Only the first location passed to execute is geocoded.
            userLocationInfo.setLocation(params[0]);

            List<Address> addresses = null;
            try {
                // Asks for up to 10 candidate addresses. On an I/O or argument error the list
                // stays null and the info is returned with only its location set.
                addresses = geocoder.getFromLocation(
                        userLocationInfo.getLocation().getLatitude(),
                        userLocationInfo.getLocation().getLongitude(),
                        10);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                EMMALog.e("Geocoding Service not available",ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                EMMALog.e("Invalid location used",illegalArgumentException);
            }

            // Handle case where no address was found.
            if (addresses != null && addresses.size() > 0){

                // Choose the first address without street or postal code details
                for(Address address : addresses){
                    // Picks the first address with no street, street number or postal code. If
                    // none qualifies, city, state and country are never set.
                    if (address.getThoroughfare() == null && address.getSubThoroughfare() == null && address.getPostalCode() == null){
                        userLocationInfo.setCity(address.getLocality());
                        userLocationInfo.setState(address.getAdminArea());
                        userLocationInfo.setCountry(address.getCountryName());
                        break;
                    }
                }
            }

            return userLocationInfo;
        }

        @Override
        protected void onPostExecute(EMMAUserLocationInfo userLocationInfo) {
            super.onPostExecute(userLocationInfo);
            // Runs on the UI thread, so the listener can update the controller's fields without
            // extra synchronization.
            this.stateListener.onReverseGeolocationFound(userLocationInfo);

        }
    }

    /**
     * Internal State Location service
     */
    private enum EMMALocationState {
        kEMMALocationStarted,
        kEMMALocationDisabled,
        kEMMALocationFound,
    }

    /**
     * Internal State of reverse service
     */
    interface EMMAReverseGeolocationState {
        public void onReverseGeolocationFound(EMMAUserLocationInfo userLocationInfo);
    }
}
