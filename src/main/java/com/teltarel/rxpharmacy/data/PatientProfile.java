/*
 * Holds one patient row of an account, converts it to and from SQLite column values under matching
 * names, and derives display values such as the joined name and the verified flag. Many getters
 * are aliases over the same field. The Location and InboxUser references are not columns and are
 * set afterwards. getInboxUser fills in an InboxUser on first use, which changes what the consent
 * and claimed-id checks report from then on.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * A patient of the account (table Profile). Its default location and inbox user are attached when
 * read.
 */
public class PatientProfile {
    private String accountId;
    private String profileId;
    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String phone;
    /**
     * Boxed, so a value that was never set or read stays null; the setters take a primitive, so
     * once set it cannot go back to null, and isPhoneVerified treats null as false.
     */
    private Boolean phoneVerified;
    private String defaultDeliveryType;
    private String defaultLocationId;
    private String defaultAddressId;

    private Location location;
    private InboxUser inboxUser;

    public PatientProfile(String accountId) {
        this.accountId = accountId;
    }

    public PatientProfile(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getId() {
        return profileId;
    }

    public String getPatientId() {
        return profileId;
    }

    public String getPatientProfileId() {
        return profileId;
    }

    public String getPatientProfileIdentifier() {
        return profileId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * First and last name separated by a space; a missing part is left out.
     */
    public String getDisplayName() {
        // Worked cases: first null, last "Lee" gives "Lee"; first "Ann", last "" gives "Ann"; both
        // null gives "" rather than null; "Ann" and "Lee" give "Ann Lee".
        if (TextUtils.isEmpty(firstName)) {
            return (lastName == null) ? "" : lastName;
        }
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    public String getName() {
        return getDisplayName();
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getBirthDate() {
        return dateOfBirth;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneNumber() {
        return phone;
    }

    /**
     * Profiles have no e-mail address of their own.
     */
    public String getEmail() {
        return null;
    }

    public boolean isPhoneVerified() {
        return phoneVerified != null && phoneVerified;
    }

    public String getDefaultDeliveryType() {
        return defaultDeliveryType;
    }

    public String getDeliveryType() {
        return defaultDeliveryType;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public String getDefaultLocationIdentifier() {
        return defaultLocationId;
    }

    /**
     * getDefaultLocationId, getDefaultLocationIdentifier, getLocationId and getStoreId all return
     * the same id, and nothing here keeps it in step with the Location returned by getLocation.
     */
    public String getLocationId() {
        return defaultLocationId;
    }

    public String getStoreId() {
        return defaultLocationId;
    }

    public String getDefaultAddressIdentifier() {
        return defaultAddressId;
    }

    public String getAddressId() {
        return defaultAddressId;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Never null: a profile without a stored inbox user gets a new one without consent.
     */
    public InboxUser getInboxUser() {
        // The created user is stored in the field, so after this call getClaimedInboxUserId and
        // isMessagingEnabled see it instead of null; calling this first therefore changes their
        // answers.
        if (inboxUser == null) {
            inboxUser = new InboxUser(accountId, profileId);
        }
        return inboxUser;
    }

    /**
     * The profile id of the stored inbox user, or null when none is stored.
     */
    public String getClaimedInboxUserId() {
        // Reads the field directly, so unlike getInboxUser it never creates an inbox user.
        return (inboxUser == null) ? null : inboxUser.getProfileId();
    }

    public boolean isMessagingEnabled() {
        // Also reads the field directly: with no stored inbox user the answer is false, and none
        // is created.
        return inboxUser != null && inboxUser.hasMessageConsent();
    }

    public boolean hasConsent() {
        return isMessagingEnabled();
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneNumber(String phone) {
        this.phone = phone;
    }

    /**
     * Autoboxes into the Boolean field; setVerified does the same.
     */
    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public void setVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public void setDefaultDeliveryType(String defaultDeliveryType) {
        this.defaultDeliveryType = defaultDeliveryType;
    }

    public void setDefaultLocationIdentifier(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public void setDefaultAddressIdentifier(String defaultAddressId) {
        this.defaultAddressId = defaultAddressId;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setInboxUser(InboxUser inboxUser) {
        this.inboxUser = inboxUser;
    }

    /**
     * Column names must match the Cursor constructor; location and inboxUser are not written, so
     * they have to be attached again after a reload.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "AccountId", accountId);
        DbValueHelper.putNonEmptyString(values, "ProfileId", profileId);
        DbValueHelper.putNonEmptyString(values, "FirstName", firstName);
        DbValueHelper.putNonEmptyString(values, "LastName", lastName);
        DbValueHelper.putNonEmptyString(values, "DateOfBirth", dateOfBirth);
        DbValueHelper.putNonEmptyString(values, "Phone", phone);
        // phoneVerified is still null here when no setter ran and the object was not built from a
        // cursor.
        DbValueHelper.putBoolean(values, "PhoneVerified", phoneVerified);
        DbValueHelper.putNonEmptyString(values, "DefaultDeliveryType", defaultDeliveryType);
        DbValueHelper.putNonEmptyString(values, "DefaultLocationId", defaultLocationId);
        DbValueHelper.putNonEmptyString(values, "DefaultAddressId", defaultAddressId);

        return values;
    }

    /**
     * Looks each field up by column name in the cursor's current row; location and inboxUser stay
     * null until set.
     */
    public PatientProfile(Cursor cursor) {
        accountId = DbValueHelper.getString(cursor, "AccountId");
        profileId = DbValueHelper.getString(cursor, "ProfileId");
        firstName = DbValueHelper.getString(cursor, "FirstName");
        lastName = DbValueHelper.getString(cursor, "LastName");
        dateOfBirth = DbValueHelper.getString(cursor, "DateOfBirth");
        phone = DbValueHelper.getString(cursor, "Phone");
        phoneVerified = DbValueHelper.getBoolean(cursor, "PhoneVerified");
        defaultDeliveryType = DbValueHelper.getString(cursor, "DefaultDeliveryType");
        defaultLocationId = DbValueHelper.getString(cursor, "DefaultLocationId");
        defaultAddressId = DbValueHelper.getString(cursor, "DefaultAddressId");
    }
}
