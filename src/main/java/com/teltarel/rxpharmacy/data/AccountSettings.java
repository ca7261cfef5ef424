/*
 * Holds one pharmacy's settings, built from a pharmacy id or from a database cursor. It is written
 * back as ContentValues using the same five column names. The Boolean settings are nullable, so an
 * unknown value stays distinct from false, and the boolean getters read null as false. The
 * cancelled flag is set only through setMobileEnabled, which inverts its argument.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * Pharmacy-wide options (table PharmacyProperties): coupons, phone sign-up, inbox and whether the
 * pharmacy still offers the app.
 */
public class AccountSettings {
    private String pharmacyId;
    private String couponUrl;
    /**
     * Null means unknown; AppConfig.setPhoneOnboarding turns null into off.
     */
    private Boolean phoneOnboarding;
    private Boolean pharmacyCancelled;
    private Boolean inboxEnabled;

    public AccountSettings(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    /**
     * Whether accounts may sign up with a verified phone instead of an e-mail address.
     */
    public Boolean getPhoneOnboarding() {
        return phoneOnboarding;
    }

    public boolean isPharmacyClosed() {
        // A null flag counts as open.
        return pharmacyCancelled != null && pharmacyCancelled;
    }

    public boolean isInboxEnabled() {
        return inboxEnabled != null && inboxEnabled;
    }

    public boolean isAvailable() {
        // Same value as the inbox flag.
        return isInboxEnabled();
    }

    public boolean isMessagingEnabled() {
        return isInboxEnabled();
    }

    public void setCouponUrl(String couponUrl) {
        this.couponUrl = couponUrl;
    }

    public void setPhoneOnboarding(Boolean phoneOnboarding) {
        this.phoneOnboarding = phoneOnboarding;
    }

    /**
     * A pharmacy that no longer offers the mobile app counts as cancelled.
     */
    public void setMobileEnabled(boolean mobileEnabled) {
        // For example, mobileEnabled false stores pharmacyCancelled true, so isPharmacyClosed
        // returns true.
        this.pharmacyCancelled = !mobileEnabled;
    }

    public void setInboxEnabled(Boolean inboxEnabled) {
        this.inboxEnabled = inboxEnabled;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // These column names must match the ones the cursor constructor reads, or a saved row will
        // not load back.
        DbValueHelper.putNonEmptyString(values, "PharmacyId", pharmacyId);
        DbValueHelper.putNonEmptyString(values, "CouponUrl", couponUrl);
        DbValueHelper.putBoolean(values, "IsPhoneOnboarding", phoneOnboarding);
        DbValueHelper.putBoolean(values, "IsPharmacyCancelled", pharmacyCancelled);
        DbValueHelper.putBoolean(values, "ShowInbox", inboxEnabled);

        return values;
    }

    /**
     * Reads the same five columns that toContentValues writes.
     */
    public AccountSettings(Cursor cursor) {
        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        couponUrl = DbValueHelper.getString(cursor, "CouponUrl");
        phoneOnboarding = DbValueHelper.getBoolean(cursor, "IsPhoneOnboarding");
        pharmacyCancelled = DbValueHelper.getBoolean(cursor, "IsPharmacyCancelled");
        inboxEnabled = DbValueHelper.getBoolean(cursor, "ShowInbox");
    }
}
