/*
 * Collects the data shared by refill orders (patient profile, pharmacy location, medications,
 * delivery type, address, phone and comment) and uses isValid to judge whether enough of it is set
 * to submit. The address rule combines this order's LocationProperties with
 * DeliveryTypes.requiresAddress. setLocationProperties must therefore be called before isValid for
 * a location's settings to count.
 */
package com.teltarel.rxpharmacy.data;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;

public abstract class BaseRefillOrder {

    private ArrayList<Medication> items;

    private Location location;
    private Address address;
    private String comment;

    private Integer deliveryType;

    private PatientProfile patientProfile;

    private String phone;

    /**
     * Read only by isAddressAllowed; the class offers no getter for it.
     */
    private LocationProperties locationProperties;

    /**
     * With no location properties the order counts as allowing an address.
     */
    public boolean isAddressAllowed() {
        return (locationProperties != null) ? locationProperties.isAddressAllowed() : true;
    }

    public String getComment() {
        return comment;
    }

    public Address getAddress() {
        return address;
    }

    public Integer getDeliveryType() {
        return deliveryType;
    }

    public Location getLocation() {
        return location;
    }

    public String getPhone() {
        return phone;
    }

    public PatientProfile getPatientProfile() {
        return patientProfile;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this order.
     */
    public ArrayList<Medication> getItems() {
        return items;
    }

    /**
     * Profile, location, a non-empty item list and a delivery type are always required; an address
     * is needed only when the order allows one and the delivery type requires one per DeliveryTypes.
     */
    public boolean isValid() {
        // Example: delivery type 2 (MAIL) with no address fails when properties are missing or
        // allow an address. It passes when the location's properties disallow addresses. Type 0
        // (PICKUP) never needs an address.
        return (patientProfile != null && location != null && !CollectionUtils.isEmpty(items) && deliveryType != null &&
                (!isAddressAllowed() || !DeliveryTypes.requiresAddress(deliveryType) || address != null));
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setDeliveryType(Integer deliveryType) {
        this.deliveryType = deliveryType;
    }

    public void setLocationProperties(LocationProperties properties) {
        this.locationProperties = properties;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPatientProfile(PatientProfile patientProfile) {
        this.patientProfile = patientProfile;
    }

    public void setItems(ArrayList<Medication> items) {
        this.items = items;
    }
}
