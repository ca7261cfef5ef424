/*
 * Carries one inbox conversation to and from a Conversation row: toContentValues writes it and the
 * Cursor constructor reads the same ten columns back. Several accessors are aliases of one field.
 * getId, getThreadId and getConversationId share the id; getTitle and getSubject share the
 * subject. setProfileId and setPatientProfileId fill the profile, setSnippet and setMessage the
 * snippet, and setLastActivity and setUpdatedDateMillis the activity time.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * An inbox conversation of one profile (table Conversation).
 */
public class Conversation {
    private String accountId;
    private String conversationId;
    private String profileId;
    private String patientInboxUserId;
    private String pharmacistInboxUserId;
    private String subject;
    private String snippet;
    private String contentType;
    /**
     * Boxed so a conversation that never had setUnread called differs from one marked read;
     * isUnread treats null as false.
     */
    private Boolean unread;
    /**
     * Milliseconds of the latest activity, boxed so an unset time can be told apart from 0.
     */
    private Long activityDateMillis;

    public Conversation() {

    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * Same value as getConversationId and getThreadId.
     */
    public String getId() {
        return conversationId;
    }

    public String getThreadId() {
        return conversationId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Same value as getSubject.
     */
    public String getTitle() {
        return subject;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Content type of the latest message; "unknown" when the app cannot show it.
     */
    public String getContentType() {
        return contentType;
    }

    public boolean isUnread() {
        return unread != null && unread;
    }

    public String getReceivedTime(Context context) {
        // Without an activity time this returns an empty string and skips
        // CommonUtils.formatTimestamp.
        return (activityDateMillis == null) ? "" : CommonUtils.formatTimestamp(context, activityDateMillis, true);
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Writes the same field as setProfileId, so either name fills the ProfileId column.
     */
    public void setPatientProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setPatientInboxUserId(String patientInboxUserId) {
        this.patientInboxUserId = patientInboxUserId;
    }

    public void setPharmacistInboxUserId(String pharmacistInboxUserId) {
        this.pharmacistInboxUserId = pharmacistInboxUserId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * The first message of a new conversation is its snippet.
     */
    public void setMessage(String snippet) {
        this.snippet = snippet;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Takes a primitive, so once this is called the field is never null and HasUnreadMessages is
     * given a non-null value.
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setLastActivity(long activityDateMillis) {
        this.activityDateMillis = activityDateMillis;
    }

    /**
     * Writes the same field as setLastActivity.
     */
    public void setUpdatedDateMillis(long activityDateMillis) {
        this.activityDateMillis = activityDateMillis;
    }

    /**
     * Null fields are left out, so updating a partly filled conversation keeps the stored values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "AccountId", accountId);
        DbValueHelper.putNonEmptyString(values, "ConversationId", conversationId);
        DbValueHelper.putNonEmptyString(values, "ProfileId", profileId);
        DbValueHelper.putNonEmptyString(values, "PatientInboxUserId", patientInboxUserId);
        DbValueHelper.putNonEmptyString(values, "PharmacistInboxUserId", pharmacistInboxUserId);
        DbValueHelper.putNonEmptyString(values, "Subject", subject);
        DbValueHelper.putNonEmptyString(values, "Snippet", snippet);
        DbValueHelper.putNonEmptyString(values, "LatestMessageContentType", contentType);
        // The boxed unread and activity fields go to the helper's Boolean and Long puts, which
        // receive null when their setters were never called.
        DbValueHelper.putBoolean(values, "HasUnreadMessages", unread);
        DbValueHelper.putLong(values, "ActivityDateMillis", activityDateMillis);

        return values;
    }

    /**
     * Reads the columns toContentValues writes; a column renamed in one method and not the other
     * loses that field on the round trip.
     */
    public Conversation(Cursor cursor) {
        accountId = DbValueHelper.getString(cursor, "AccountId");
        conversationId = DbValueHelper.getString(cursor, "ConversationId");
        profileId = DbValueHelper.getString(cursor, "ProfileId");
        patientInboxUserId = DbValueHelper.getString(cursor, "PatientInboxUserId");
        pharmacistInboxUserId = DbValueHelper.getString(cursor, "PharmacistInboxUserId");
        subject = DbValueHelper.getString(cursor, "Subject");
        snippet = DbValueHelper.getString(cursor, "Snippet");
        contentType = DbValueHelper.getString(cursor, "LatestMessageContentType");
        unread = DbValueHelper.getBoolean(cursor, "HasUnreadMessages");
        activityDateMillis = DbValueHelper.getLong(cursor, "ActivityDateMillis");
    }
}
