/*
 * Holds the selected location next to the full location list and a properties map keyed by
 * location id, together with pharmacy info and refill data. Every field is set on its own, so
 * nothing here checks that the selected location appears in the list. Lookups by location id
 * return null rather than throw when the id is empty or no map is set.
 */
package com.teltarel.rxpharmacy.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * State of the current pharmacy: its info, locations and refill data.
 */
public class PharmacyState {

    private PharmacyInfo pharmacyInfo;
    private Location location;
    private RefillData refillData;
    /**
     * Keyed by location id; read only through getLocationProperties.
     */
    private HashMap<String, LocationProperties> locationProperties;
    private ArrayList<Location> locations;

    public PharmacyInfo getPharmacyInfo() {
        return pharmacyInfo;
    }

    public Location getLocation() {
        return location;
    }

    public RefillData getRefillData() {
        return refillData;
    }

    /**
     * Returns null for a null or empty id, when no map is set, or when the id has no entry.
     */
    public LocationProperties getLocationProperties(String locationId) {
        if (locationProperties != null && !TextUtils.isEmpty(locationId)) {
            return locationProperties.get(locationId);
        }
        return null;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public void setPharmacyInfo(PharmacyInfo pharmacyInfo) {
        this.pharmacyInfo = pharmacyInfo;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setRefillData(RefillData refillData) {
        this.refillData = refillData;
    }

    public void setLocationProperties(HashMap<String, LocationProperties> locationProperties) {
        this.locationProperties = locationProperties;
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
    }
}
