package com.teltarel.rxpharmacy.data;

/**
 * What the app-load event reports: the pharmacy, its location and how the app was opened.
 */
public class EventData {
    private String pharmacyId;
    private String locationId;
    private String locationName;
    /**
     * False unless setBranchLink(true) is called.
     */
    private boolean branchLink;

    public String getPharmacyId() {
        return pharmacyId;
    }

    /**
     * The event's postal code field names the location by its id.
     */
    public String getPostalCode() {
        // Callers asking for a postal code get the location id, not a zip code; keep the two
        // together if the event field changes.
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    /**
     * True when the app was opened from a Branch link.
     */
    public boolean isBranchLink() {
        return branchLink;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setBranchLink(boolean branchLink) {
        this.branchLink = branchLink;
    }
}
