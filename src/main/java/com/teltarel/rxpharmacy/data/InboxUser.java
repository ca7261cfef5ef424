/*
 * Records, per account and profile, whether messaging consent was given, and maps that to and from
 * an InboxUser row using the same three column names in both directions.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * The inbox state of one profile (table InboxUser): whether it agreed to be messaged.
 */
public class InboxUser {
    private String accountId;
    private String profileId;
    /**
     * False for a newly constructed user until setMessageConsent is called.
     */
    private boolean messageConsent;

    public InboxUser(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean hasMessageConsent() {
        return messageConsent;
    }

    public void setMessageConsent(boolean messageConsent) {
        this.messageConsent = messageConsent;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "AccountId", accountId);
        DbValueHelper.putNonEmptyString(values, "ProfileId", profileId);
        // The flag is a primitive and is put directly, so every row carries MessageConsent,
        // including when it is false.
        values.put("MessageConsent", messageConsent);

        return values;
    }

    public InboxUser(Cursor cursor) {
        accountId = DbValueHelper.getString(cursor, "AccountId");
        profileId = DbValueHelper.getString(cursor, "ProfileId");
        messageConsent = DbValueHelper.getBoolean(cursor, "MessageConsent");
    }
}
