/*
 * Collects the pieces of one account load (account, pharmacy, selected location and location list,
 * patient profiles and info, addresses, counts, settings, medications, reminders and a promotion)
 * as fields that are set one at a time and then read back. The keyed lookups for location
 * properties and per-profile medications return null instead of throwing when the key is empty or
 * no map has been set. setMedicationsByProfile also rebuilds the flat medication list from the
 * per-profile map, and in this class that setter is the only way the flat list gets filled.
 */
package com.teltarel.rxpharmacy.data;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountLoadResult {
    private Account account;
    private PharmacyInfo pharmacyInfo;
    private Location location;
    /**
     * Location properties keyed by location id, read only through getLocationProperties.
     */
    private HashMap<String, LocationProperties> locationProperties;
    private ArrayList<Location> locations;
    private ArrayList<PatientProfile> patientProfiles;
    private PatientInfo patientInfo;
    private ArrayList<Address> addresses;
    /**
     * Counts keyed by name; a value may be null, and hasAnyCount skips null values.
     */
    private HashMap<String, Integer> counts;
    private AccountSettings accountSettings;
    /**
     * Flat list built by setMedicationsByProfile; there is no direct setter, so it stays null
     * until that method gets a non-empty map.
     */
    private ArrayList<Medication> medications;
    private HashMap<String, ArrayList<Medication>> medicationsByProfile;
    private ArrayList<Reminder> reminders;
    private Promotion promotion;

    public Account getAccount() {
        return account;
    }

    public PharmacyInfo getPharmacyInfo() {
        return pharmacyInfo;
    }

    public ArrayList<Address> getAddresses() {
        return addresses;
    }

    public ArrayList<Medication> getMedications() {
        return medications;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns null when the id is null or empty or no map is set, and also when the map has no
     * entry for the id.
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

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    /**
     * Returns null for a null or empty profile id, when no map is set, or when the id is missing.
     */
    public ArrayList<Medication> getMedicationsByProfile(String profileId) {
        if (!TextUtils.isEmpty(profileId) && medicationsByProfile != null) {
            return medicationsByProfile.get(profileId);
        }
        return null;
    }

    public ArrayList<PatientProfile> getPatientProfiles() {
        return patientProfiles;
    }

    public PatientInfo getPatientInfo() {
        return patientInfo;
    }

    public ArrayList<Reminder> getReminders() {
        return reminders;
    }

    public HashMap<String, Integer> getCounts() {
        return counts;
    }

    /**
     * @return Whether any count is greater than 0.
     */
    public boolean hasAnyCount() {
        if (counts == null) {
            return false;
        }
        // Stops at the first positive value: for {a=0, b=null, c=2} it returns true on c, while an
        // empty map or all-zero values fall through to false.
        for (Integer count : counts.values()) {
            if (count != null && count > 0) {
                return true;
            }
        }
        return false;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setPharmacyInfo(PharmacyInfo pharmacyInfo) {
        this.pharmacyInfo = pharmacyInfo;
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLocationProperties(HashMap<String, LocationProperties> locationProperties) {
        this.locationProperties = locationProperties;
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
    }

    public void setMedicationsByProfile(HashMap<String, ArrayList<Medication>> medicationsByProfile) {
        this.medicationsByProfile = medicationsByProfile;

        // A null or empty map leaves the flat list as it was instead of clearing it.
        if (medicationsByProfile != null && medicationsByProfile.size() > 0) {
            // A new list is built on each call, so calling again replaces the list rather than
            // adding duplicates to it.
            this.medications = new ArrayList<>();
            // The merge follows HashMap iteration order, not profile order: for p1=[A, B] and
            // p2=[C] the list holds A, B and C, but the two profiles' blocks may come in either
            // order.
            for (ArrayList<Medication> medicationsForProfile : medicationsByProfile.values()) {
                // Profiles whose list CollectionUtils.isEmpty reports as empty add nothing, so
                // addAll is not called on them.
                if (!CollectionUtils.isEmpty(medicationsForProfile)) {
                    this.medications.addAll(medicationsForProfile);
                }
            }
        }
    }

    public void setAccountSettings(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }

    public void setPatientProfiles(ArrayList<PatientProfile> patientProfiles) {
        this.patientProfiles = patientProfiles;
    }

    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = patientInfo;
    }

    public void setReminders(ArrayList<Reminder> reminders) {
        this.reminders = reminders;
    }

    public void setCounts(HashMap<String, Integer> counts) {
        this.counts = counts;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

}
