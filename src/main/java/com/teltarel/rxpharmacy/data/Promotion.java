/*
 * Holds one promotion row keyed by record id and pharmacy id and converts it to and from SQLite
 * values under matching column names. Only the record id and the HTML can be read back through
 * getters; the other fields are set before saving and are refilled by the Cursor constructor.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * A pharmacy promotion (table Promotion), shown from its start date until it expires.
 */
public class Promotion {
    private String recordId;
    private String pharmacyId;
    private String iconUrl;
    private String displayHtml;
    /**
     * Set through setRelevantDate and stored as StartMillis.
     */
    private Long startMillis;
    private Long expirationMillis;
    /**
     * Boxed: stays null until setActive runs or a row is read, and setActive cannot set it back to
     * null.
     */
    private Boolean active;

    public Promotion(String recordId, String pharmacyId) {
        this.recordId = recordId;
        this.pharmacyId = pharmacyId;
    }

    public String getRecordId() {
        return recordId;
    }

    /**
     * The promotion's links are part of its HTML.
     */
    public String getDisplayHtml() {
        return displayHtml;
    }

    public void setRelevantDate(Long startMillis) {
        this.startMillis = startMillis;
    }

    public void setExpirationDate(Long expirationMillis) {
        this.expirationMillis = expirationMillis;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDisplayHtml(String displayHtml) {
        this.displayHtml = displayHtml;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "RecordId", recordId);
        DbValueHelper.putNonEmptyString(values, "PharmacyId", pharmacyId);
        DbValueHelper.putNonEmptyString(values, "IconUrl", iconUrl);
        DbValueHelper.putNonEmptyString(values, "DisplayHtml", displayHtml);
        DbValueHelper.putLong(values, "StartMillis", startMillis);
        DbValueHelper.putLong(values, "ExpirationMillis", expirationMillis);
        DbValueHelper.putBoolean(values, "IsActive", active);

        return values;
    }

    public Promotion(Cursor cursor) {
        recordId = DbValueHelper.getString(cursor, "RecordId");
        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        iconUrl = DbValueHelper.getString(cursor, "IconUrl");
        displayHtml = DbValueHelper.getString(cursor, "DisplayHtml");
        startMillis = DbValueHelper.getLong(cursor, "StartMillis");
        // A SQL NULL in ExpirationMillis is kept as null instead of going through getLong, so the
        // field holds null rather than whatever getLong returns for that row.
        expirationMillis = cursor.isNull(cursor.getColumnIndex("ExpirationMillis")) ? null : DbValueHelper.getLong(cursor, "ExpirationMillis");
        active = DbValueHelper.getBoolean(cursor, "IsActive");
    }
}
