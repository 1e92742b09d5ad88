/*
 * Mutable holder for a Location and its place names, filled through setters; each field stays null
 * until set, so a reader may find the location without city, state or country.
 */
package io.emma.android.model.internal;

import android.location.Location;

/**
 * The user's location, with the city, state and country found for it.
 */
public class EMMAUserLocationInfo {
    private Location location;
    private String city;
    private String state;
    private String country;

    public Location getLocation() {
        return location;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Keeps the Location object itself, so later changes made to that object are seen here.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
