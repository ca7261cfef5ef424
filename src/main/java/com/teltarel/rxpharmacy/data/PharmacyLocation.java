/*
 * Pairs one Location with the PharmacyInfo it belongs to; both are plain references set through
 * setters, and either stays null until set.
 */
package com.teltarel.rxpharmacy.data;

/**
 * A pharmacy search result: one location with its pharmacy.
 */
public class PharmacyLocation {
    private Location location;
    private PharmacyInfo pharmacyInfo;

    public Location getLocation() {
        return location;
    }

    public PharmacyInfo getPharmacyInfo() {
        return pharmacyInfo;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setPharmacyInfo(PharmacyInfo pharmacyInfo) {
        this.pharmacyInfo = pharmacyInfo;
    }
}
