/*
 * Holds a Branch link's profile id, location id, web address and update time, and converts it to
 * and from an InboxBranchLink row. toContentValues and the Cursor constructor use the same four
 * column names, so a written link reads back with the same values.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * An inbox link opened from a Branch payload (table InboxBranchLink).
 */
public class BranchLink {
    private String profileId;
    private String locationId;
    private String webUrl;
    private long timestamp;

    /**
     * Used by code that fills the link through the setters before saving it.
     */
    public BranchLink() {

    }

    public String getUrl() {
        return webUrl;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "PayloadProfileId", profileId);
        DbValueHelper.putNonEmptyString(values, "LocationId", locationId);
        DbValueHelper.putNonEmptyString(values, "WebUrl", webUrl);
        // The timestamp is a primitive and goes in unconditionally, so every row gets
        // UpdatedDateMillis, which is 0 if it was never set.
        values.put("UpdatedDateMillis", timestamp);

        return values;
    }

    public BranchLink(Cursor cursor) {
        profileId = DbValueHelper.getString(cursor, "PayloadProfileId");
        locationId = DbValueHelper.getString(cursor, "LocationId");
        webUrl = DbValueHelper.getString(cursor, "WebUrl");
        timestamp = DbValueHelper.getLong(cursor, "UpdatedDateMillis");
    }
}
