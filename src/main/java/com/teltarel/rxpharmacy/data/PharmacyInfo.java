/*
 * Holds the selected pharmacy row and converts it to and from SQLite column values under matching
 * names. Two values come only from the cursor and are never written back: the force-update flag
 * behind isRefreshNeeded and the last-update time behind isSyncNeeded. saveInProgress lives only
 * in memory. Colours are nullable Integers, so an unset colour stays distinct from zero.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * The selected pharmacy (table Pharmacy): name, default location, brand colours and logo.
 */
public class PharmacyInfo {
    /**
     * Pharmacy details older than this are fetched again.
     */
    private static final long SYNC_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

    private String pharmacyId;
    private String name;
    private String defaultLocationId;
    private Integer primaryColor;
    private Integer secondaryColor;
    /**
     * Has a setter and a column but no getter, so it is only saved and reloaded.
     */
    private Integer focusColor;
    private Integer titleColor;
    private String logoUrl;
    /**
     * Boxed: null until set or read, and isTermsAccepted reports null as false.
     */
    private Boolean termsAccepted;
    /**
     * Only the Cursor constructor sets this and lastUpdatedMillis, and toContentValues writes
     * neither of them.
     */
    private boolean forceUpdate;
    /**
     * Zero in objects not built from a cursor, which makes isSyncNeeded return true for them.
     */
    private long lastUpdatedMillis;

    /**
     * Not stored; set while the accepted terms are being saved.
     */
    private boolean saveInProgress;

    public PharmacyInfo() {

    }

    public PharmacyInfo(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getId() {
        return pharmacyId;
    }

    public String getIdentifier() {
        return pharmacyId;
    }

    public String getName() {
        return name;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public String getLocationId() {
        return defaultLocationId;
    }

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    public Integer getSecondaryColor() {
        return secondaryColor;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public boolean isTermsAccepted() {
        return termsAccepted != null && termsAccepted;
    }

    public boolean isRefreshNeeded() {
        return forceUpdate;
    }

    public boolean isSyncNeeded() {
        // Example: a last update 25 hours ago gives 90,000,000 ms, above the 86,400,000 ms
        // interval, so true; exactly 24 hours is not greater, so false. With lastUpdatedMillis at
        // zero the difference is the current time itself, so the result is true.
        return System.currentTimeMillis() - lastUpdatedMillis > SYNC_INTERVAL_MILLIS;
    }

    public boolean isSaveInProgress() {
        return saveInProgress;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of setName; both write the field stored as PharmacyName.
     */
    public void setPharmacyName(String name) {
        this.name = name;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public void setPrimaryColor(Integer primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public void setFocusColor(Integer focusColor) {
        this.focusColor = focusColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Takes a primitive, so once set the field cannot go back to null.
     */
    public void setTermsAccepted(boolean termsAccepted) {
        this.termsAccepted = termsAccepted;
    }

    public void setSaveInProgress(boolean saveInProgress) {
        this.saveInProgress = saveInProgress;
    }

    /**
     * Unset fields are left out, so saving a partly filled pharmacy keeps the stored values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "PharmacyId", pharmacyId);
        DbValueHelper.putNonEmptyString(values, "PharmacyName", name);
        DbValueHelper.putNonEmptyString(values, "DefaultLocationId", defaultLocationId);
        DbValueHelper.putInteger(values, "PrimaryColor", primaryColor);
        DbValueHelper.putInteger(values, "SecondaryColor", secondaryColor);
        DbValueHelper.putInteger(values, "FocusColor", focusColor);
        DbValueHelper.putInteger(values, "TitleColor", titleColor);
        DbValueHelper.putNonEmptyString(values, "LogoUrl", logoUrl);
        DbValueHelper.putBoolean(values, "AcceptedTermsOfService", termsAccepted);

        return values;
    }

    /**
     * Reads the same column names that toContentValues writes, plus ForceUpdate and
     * LastUpdatedMillis, which only this path reads; saveInProgress starts false.
     */
    public PharmacyInfo(Cursor cursor) {
        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        name = DbValueHelper.getString(cursor, "PharmacyName");
        defaultLocationId = DbValueHelper.getString(cursor, "DefaultLocationId");
        primaryColor = DbValueHelper.getNullableInt(cursor, "PrimaryColor");
        secondaryColor = DbValueHelper.getNullableInt(cursor, "SecondaryColor");
        focusColor = DbValueHelper.getNullableInt(cursor, "FocusColor");
        titleColor = DbValueHelper.getNullableInt(cursor, "TitleColor");
        logoUrl = DbValueHelper.getString(cursor, "LogoUrl");
        termsAccepted = DbValueHelper.getBoolean(cursor, "AcceptedTermsOfService");
        forceUpdate = DbValueHelper.getBoolean(cursor, "ForceUpdate");
        lastUpdatedMillis = DbValueHelper.getLong(cursor, "LastUpdatedMillis");
    }
}
