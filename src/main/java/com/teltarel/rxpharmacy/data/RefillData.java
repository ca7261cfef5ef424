/*
 * Adds a description, name, email address and pharmacy id to the fields inherited from
 * BaseRefillOrder, through setters and getters that store and return values without checking them.
 * PharmacyState keeps one as its refill data, and as a BaseRefillOrder it can also be passed to
 * NotificationsResult.handleRefillOrder.
 */
package com.teltarel.rxpharmacy.data;

/**
 *  Represents the refill data
 */
public class RefillData extends BaseRefillOrder {

    private String description;
    private String name;
    private String emailAddress;
    private String pharmacyId;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }
}
