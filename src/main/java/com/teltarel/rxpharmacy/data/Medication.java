/*
 * Holds one prescription row and converts it both ways: toContentValues writes its fields under
 * SQLite column names, and the Cursor constructor reads the same names back from the current row.
 * Many accessors are aliases over a single field, so the id, name, profile id and refill values
 * each have one stored copy however they are reached. The attached PatientProfile sits outside
 * that round trip and is set on its own.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

/**
 * A prescription of one patient profile (table Medication). The profile is attached when read.
 */
public class Medication {
    /**
     * Written by toContentValues and read by the Cursor constructor, but no getter exposes it; the
     * no-argument constructor leaves it null.
     */
    private String accountId;
    private String profileId;
    private String medicationId;
    private String rxNumber;
    private String rxName;
    private Long lastRefilledMillis;
    private Integer refillsRemaining;

    /**
     * Not a column: neither toContentValues nor the Cursor constructor touches it, so it stays
     * null until setProfile is called and is not kept across a save and reload.
     */
    private PatientProfile profile;

    public Medication() {

    }

    public Medication(String accountId) {
        this.accountId = accountId;
    }

    public String getMedicationId() {
        return medicationId;
    }

    /**
     * getId, getMedicationId, getRxId and getRefillItemIdentifier all return the same field, so
     * setMedicationId changes what each of them reports.
     */
    public String getId() {
        return medicationId;
    }

    /**
     * Refill results name the item by this id, so it is the medication id for guest items too.
     */
    public String getRxId() {
        return medicationId;
    }

    public String getRefillItemIdentifier() {
        return medicationId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getPatientProfileId() {
        return profileId;
    }

    public PatientProfile getProfile() {
        return profile;
    }

    public String getRxNumber() {
        return rxNumber;
    }

    public String getRxName() {
        return rxName;
    }

    public String getName() {
        return rxName;
    }

    public String getMedicationName() {
        return rxName;
    }

    public Long getLastRefillMillis() {
        return lastRefilledMillis;
    }

    public Integer getRefillsRemaining() {
        return refillsRemaining;
    }

    public Integer getRefills() {
        return refillsRemaining;
    }

    public void setMedicationId(String medicationId) {
        this.medicationId = medicationId;
    }

    public void setPatientProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Same effect as setPatientProfileId; both write the profile id.
     */
    public void setParentId(String profileId) {
        this.profileId = profileId;
    }

    public void setProfile(PatientProfile profile) {
        this.profile = profile;
    }

    public void setRxNumber(String rxNumber) {
        this.rxNumber = rxNumber;
    }

    public void setPrescriptionNumber(String rxNumber) {
        this.rxNumber = rxNumber;
    }

    public void setRxName(String rxName) {
        this.rxName = rxName;
    }

    public void setName(String rxName) {
        this.rxName = rxName;
    }

    public void setMedicationName(String rxName) {
        this.rxName = rxName;
    }

    public void setLastRefilledDate(Long lastRefilledMillis) {
        this.lastRefilledMillis = lastRefilledMillis;
    }

    /**
     * Primitive overload: it always stores a value, so only setLastRefilledDate can set the field
     * back to null.
     */
    public void setLastRefillDate(long lastRefilledMillis) {
        this.lastRefilledMillis = lastRefilledMillis;
    }

    public void setRefillsRemaining(Integer refillsRemaining) {
        this.refillsRemaining = refillsRemaining;
    }

    /**
     * Column names here must match the ones the Cursor constructor reads; refillsRemaining travels
     * as NumberOfRefillsLeft, so renaming either side breaks the round trip.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        DbValueHelper.putNonEmptyString(values, "AccountId", accountId);
        DbValueHelper.putNonEmptyString(values, "ProfileId", profileId);
        DbValueHelper.putNonEmptyString(values, "MedicationId", medicationId);
        DbValueHelper.putNonEmptyString(values, "RxNumber", rxNumber);
        DbValueHelper.putNonEmptyString(values, "RxName", rxName);
        DbValueHelper.putLong(values, "LastRefilledMillis", lastRefilledMillis);
        DbValueHelper.putInteger(values, "NumberOfRefillsLeft", refillsRemaining);

        return values;
    }

    /**
     * Looks each field up by column name in the cursor's current row, so the cursor must already
     * be positioned on a row.
     */
    public Medication(Cursor cursor) {
        accountId = DbValueHelper.getString(cursor, "AccountId");
        profileId = DbValueHelper.getString(cursor, "ProfileId");
        medicationId = DbValueHelper.getString(cursor, "MedicationId");
        rxNumber = DbValueHelper.getString(cursor, "RxNumber");
        rxName = DbValueHelper.getString(cursor, "RxName");
        lastRefilledMillis = DbValueHelper.getLong(cursor, "LastRefilledMillis");
        refillsRemaining = DbValueHelper.getNullableInt(cursor, "NumberOfRefillsLeft");
    }
}
