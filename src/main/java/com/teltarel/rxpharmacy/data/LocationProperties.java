/*
 * Stores one location's refill and inbox switches as nullable Booleans plus a comment length
 * limit, and maps them to and from a LocationProperties row with matching column names. The public
 * getters reduce each switch through isTrue, so an unset option acts as off. getDeliveryTypes
 * turns the five delivery switches into a list of DeliveryTypes ids. BaseRefillOrder reads
 * isAddressAllowed from here to decide whether its address rule applies.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Refill and inbox options of one location (table LocationProperties). Options the service did not
 * send stay null and are not written.
 */
public class LocationProperties {
    private String pharmacyId;
    private String locationId;
    /**
     * Scanning, the scan map and the first-name flag have setters and columns but no getters in
     * this class.
     */
    private Boolean scanningEnabled;
    private String scanMap;
    private Boolean firstNameRequired;
    private Boolean allowsDelivery;
    private Boolean allowsMail;
    private Boolean allowsPickup;
    private Boolean allowsKiosk;
    private Boolean allowsCurbside;
    private Boolean allowsComments;
    private Boolean allowsDeliveryDetails;
    private Boolean inboxEnabled;
    private Boolean patientConversationsEnabled;
    private Integer commentCharLimit;

    public LocationProperties(String pharmacyId, String locationId) {
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    /**
     * Both ids come only from a constructor; there are no setters for them.
     */
    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * True when the location takes a delivery address with the refill.
     */
    public boolean isAddressAllowed() {
        // Reads allowsDeliveryDetails, not allowsDelivery, so a location can offer the delivery
        // option and still refuse an address, or the reverse.
        return isTrue(allowsDeliveryDetails);
    }

    public boolean isCommentEnabled() {
        return isTrue(allowsComments);
    }

    /**
     * 0 when the location sets no limit.
     */
    public int getCommentMaxLength() {
        // A stored limit of 0 and a missing limit both give 0, so callers cannot tell them apart.
        return (commentCharLimit == null) ? 0 : commentCharLimit;
    }

    /**
     * The DeliveryTypes ids the location offers, pick up first.
     */
    public List<Integer> getDeliveryTypes() {
        // The order is fixed by the checks below, not by the service. Example: pickup true,
        // delivery false, mail true, kiosk and curbside null gives [0, 2]; all null gives an empty
        // list.
        List<Integer> types = new ArrayList<>();
        if (isTrue(allowsPickup)) {
            types.add(DeliveryTypes.PICKUP);
        }
        if (isTrue(allowsDelivery)) {
            types.add(DeliveryTypes.DELIVERY);
        }
        if (isTrue(allowsMail)) {
            types.add(DeliveryTypes.MAIL);
        }
        if (isTrue(allowsKiosk)) {
            types.add(DeliveryTypes.KIOSK);
        }
        if (isTrue(allowsCurbside)) {
            types.add(DeliveryTypes.CURBSIDE);
        }
        return types;
    }

    public boolean isInboxEnabled() {
        return isTrue(inboxEnabled);
    }

    /**
     * True when patients may start conversations themselves.
     */
    public boolean isSecureMessagingEnabled() {
        // Backed by the InboxCreateConversationEnabled column, separate from isInboxEnabled.
        return isTrue(patientConversationsEnabled);
    }

    public void setScanningEnabled(Boolean scanningEnabled) {
        this.scanningEnabled = scanningEnabled;
    }

    public void setScanMap(String scanMap) {
        this.scanMap = scanMap;
    }

    public void setFirstNameRequired(Boolean firstNameRequired) {
        this.firstNameRequired = firstNameRequired;
    }

    /**
     * Fills allowsDelivery, the switch behind DeliveryTypes.DELIVERY in getDeliveryTypes;
     * setAllowsDeliveryDetails instead controls isAddressAllowed.
     */
    public void setAllowsDeliveryOption(Boolean allowsDelivery) {
        this.allowsDelivery = allowsDelivery;
    }

    public void setAllowsDeliveryDetails(Boolean allowsDeliveryDetails) {
        this.allowsDeliveryDetails = allowsDeliveryDetails;
    }

    public void setAllowsMailOption(Boolean allowsMail) {
        this.allowsMail = allowsMail;
    }

    public void setAllowsPickupOption(Boolean allowsPickup) {
        this.allowsPickup = allowsPickup;
    }

    public void setAllowsKioskOption(Boolean allowsKiosk) {
        this.allowsKiosk = allowsKiosk;
    }

    public void setAllowsCurbsideOption(Boolean allowsCurbside) {
        this.allowsCurbside = allowsCurbside;
    }

    public void setAllowsComments(Boolean allowsComments) {
        this.allowsComments = allowsComments;
    }

    public void setCommentCharLimit(Integer commentCharLimit) {
        this.commentCharLimit = commentCharLimit;
    }

    public void setInboxEnabled(Boolean inboxEnabled) {
        this.inboxEnabled = inboxEnabled;
    }

    /**
     * Fills the field isSecureMessagingEnabled reads.
     */
    public void setPatientInitiatedConversationsEnabled(Boolean patientConversationsEnabled) {
        this.patientConversationsEnabled = patientConversationsEnabled;
    }

    /**
     * Null and false both count as false; only a true value gives true.
     */
    private static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "PharmacyId", pharmacyId);
        DbValueHelper.putNonEmptyString(values, "LocationId", locationId);
        // Switches go to putBoolean still boxed, so unset ones arrive as null.
        DbValueHelper.putBoolean(values, "EnableScanning", scanningEnabled);
        DbValueHelper.putNonEmptyString(values, "BarcodeScanMap", scanMap);
        DbValueHelper.putBoolean(values, "FirstNameRequired", firstNameRequired);
        DbValueHelper.putBoolean(values, "AllowsDelivery", allowsDelivery);
        DbValueHelper.putBoolean(values, "AllowsMail", allowsMail);
        DbValueHelper.putBoolean(values, "AllowsPickup", allowsPickup);
        DbValueHelper.putBoolean(values, "AllowsKiosk", allowsKiosk);
        DbValueHelper.putBoolean(values, "AllowsCurbside", allowsCurbside);
        DbValueHelper.putBoolean(values, "AllowsComments", allowsComments);
        DbValueHelper.putBoolean(values, "AllowsDeliveryDetails", allowsDeliveryDetails);
        // The inbox switch is stored under ShowInbox, a name that differs from the field.
        DbValueHelper.putBoolean(values, "ShowInbox", inboxEnabled);
        DbValueHelper.putBoolean(values, "InboxCreateConversationEnabled", patientConversationsEnabled);
        // The limit goes in as a boxed Integer via putInteger, in step with the nullable read in
        // the Cursor constructor.
        DbValueHelper.putInteger(values, "CommentCharLimit", commentCharLimit);

        return values;
    }

    /**
     * Reads the fifteen columns toContentValues writes; a column renamed in only one of the two
     * methods drops that option on reload.
     */
    public LocationProperties(Cursor cursor) {
        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        locationId = DbValueHelper.getString(cursor, "LocationId");
        scanningEnabled = DbValueHelper.getBoolean(cursor, "EnableScanning");
        scanMap = DbValueHelper.getString(cursor, "BarcodeScanMap");
        firstNameRequired = DbValueHelper.getBoolean(cursor, "FirstNameRequired");
        allowsDelivery = DbValueHelper.getBoolean(cursor, "AllowsDelivery");
        allowsMail = DbValueHelper.getBoolean(cursor, "AllowsMail");
        allowsPickup = DbValueHelper.getBoolean(cursor, "AllowsPickup");
        allowsKiosk = DbValueHelper.getBoolean(cursor, "AllowsKiosk");
        allowsCurbside = DbValueHelper.getBoolean(cursor, "AllowsCurbside");
        allowsComments = DbValueHelper.getBoolean(cursor, "AllowsComments");
        allowsDeliveryDetails = DbValueHelper.getBoolean(cursor, "AllowsDeliveryDetails");
        inboxEnabled = DbValueHelper.getBoolean(cursor, "ShowInbox");
        patientConversationsEnabled = DbValueHelper.getBoolean(cursor, "InboxCreateConversationEnabled");
        commentCharLimit = DbValueHelper.getNullableInt(cursor, "CommentCharLimit");
    }
}
