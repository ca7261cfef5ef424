package com.teltarel.rxpharmacy.data;

import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.ArrayList;

public abstract class Reminder {

    private ArrayList<Medication> items;

    private Location provider;
    private Address address;
    private String message;

    private Integer count;

    private PatientProfile schedule;

    private String imageUrl;

    private LocationProperties locationProperties;

    /**
     * With no location properties the reminder counts as enabled.
     */
    public boolean isEnabled() {
        return (locationProperties != null) ? locationProperties.isEnabled() : true;
    }

    public String getMessage() {
        return message;
    }

    public Address getAddress() {
        return address;
    }

    public Integer getCount() {
        return count;
    }

    public Location getProvider() {
        return provider;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public PatientProfile getSchedule() {
        return schedule;
    }

    public ArrayList<Medication> getItems() {
        return items;
    }

    /**
     * Schedule, provider, a non-empty item list and a count are always required; an address is
     * needed only when the reminder is enabled and the count requires one per DeliveryTypes.
     */
    public boolean isValid() {
        return (schedule != null && provider != null && !CollectionUtils.isEmpty(items) && count != null &&
                (!isEnabled() || !DeliveryTypes.requiresAddress(count) || address != null));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void setProvider(Location provider) {
        this.provider = provider;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setLocationProperties(LocationProperties properties) {
        this.locationProperties = properties;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSchedule(PatientProfile schedule) {
        this.schedule = schedule;
    }

    public void setItems(ArrayList<Medication> items) {
        this.items = items;
    }
}
