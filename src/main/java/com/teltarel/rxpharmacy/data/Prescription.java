/*
 * Holds display data for one prescription: names, status, fill date, quantity, refill count text,
 * and the pharmacy and delivery Locations. The nested Section groups Choice items under a titled
 * profile, and each Choice is a Medication with a selected flag. Order keeps its parsed profiles
 * as a list of these sections.
 */
package com.teltarel.rxpharmacy.data;

import android.text.TextUtils;

import java.util.List;

public class Prescription {
    private String title;
    private String name;
    /**
     * Kept as text; getRefillsRemaining converts it to a number on demand.
     */
    private String refillsText;
    private String status;
    private String fillDate;
    private Location deliveryAddress;
    private Integer quantity;
    private String pharmacyId;
    private Location pharmacy;
    private List<Section> sections;

    public String getTitle() {
        return title;
    }

    public Location getDeliveryAddress() {
        return deliveryAddress;
    }

    public Integer getRefillsRemaining() {
        // Null or empty text returns null before any parsing, so callers must handle a null count.
        if (TextUtils.isEmpty(refillsText)) {
            return null;
        }

        return DeliveryTypes.parseNumber(refillsText);
    }

    public String getName() {
        return name;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Location getPharmacy() {
        return pharmacy;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the stored list itself, so changes the caller makes affect this prescription.
     */
    public List<Section> getSections() {
        return sections;
    }

    public String getFillDate() {
        return fillDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRefillsText(String refillsText) {
        this.refillsText = refillsText;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setNote(String note) {

    }

    public void setAmount(Double amount) {

    }

    public void setPharmacy(Location pharmacy) {
        this.pharmacy = pharmacy;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public void setFillDate(String fillDate) {
        this.fillDate = fillDate;
    }

    public void setDeliveryAddress(Location deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    /**
     * Groups the options of one profile under a title; profileId can be set but has no getter
     * here.
     */
    public static class Section {
        private String title;
        private String profileId;

        /**
         * May be null until setOptions is called; Order.getItemCount reads its size.
         */
        private List<Choice> options;

        public List<Choice> getOptions() {
            return options;
        }

        public String getTitle() {
            return title;
        }

        public void setOptions(List<Choice> options) {
            this.options = options;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }

        public void setSubtitle(String subtitle) {

        }
    }

    /**
     * A Medication that can be ticked on or off in a list; selected starts false.
     */
    public static class Choice extends Medication {
        private boolean selected;

        /**
         * The description is discarded; a Choice stores only its selected state beyond Medication.
         */
        public void setDescription(String description) {

        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
