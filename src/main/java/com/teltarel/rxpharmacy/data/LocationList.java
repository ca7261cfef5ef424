/*
 * Holds the pharmacy's locations and a default one. Both are plain references, set independently
 * and null until their setters run, and getLocations returns the list itself.
 */
package com.teltarel.rxpharmacy.data;

import java.util.ArrayList;

/**
 * The pharmacy's locations and the one chosen as default.
 */
public class LocationList {
    private ArrayList<Location> locations;
    private Location defaultLocation;

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public Location getDefaultLocation() {
        return defaultLocation;
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
    }

    public void setDefaultLocation(Location defaultLocation) {
        this.defaultLocation = defaultLocation;
    }
}
