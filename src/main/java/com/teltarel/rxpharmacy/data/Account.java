/*
 * Holds one pharmacy account's contact details, verification flags, session token and HIPAA
 * consent state, and maps them to and from a database row. toContentValues writes the same column
 * names that the Cursor constructor reads, so a column renamed in one must be renamed in the
 * other. The verification and consent checks read the nullable Boolean fields through getters that
 * supply defaults. The phone-onboarding flag from AppConfig decides whether phone verification
 * counts.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.config.AppConfig;
import com.teltarel.rxpharmacy.db.DbValueHelper;

import java.util.Locale;

public class Account {
    private String pharmacyId;
    private String accountId;
    private String email;
    /**
     * Null stands for an unknown state; isEmailVerified reads null as false.
     */
    private Boolean emailVerified;
    private String phone;
    private Boolean phoneVerified;
    private String userToken;
    /**
     * Null means no stored answer; shouldPromptHipaaConsent reads it as true, so such an account
     * is still prompted.
     */
    private Boolean promptHipaaConsent;

    public Account(String pharmacyId, String accountId) {
        this.pharmacyId = pharmacyId;
        this.accountId = accountId;
    }

    public boolean isEmailVerified() {
        if (emailVerified == null) {
            return false;
        }
        return emailVerified;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getPhone() {
        return phone;
    }

    public String getFormattedPhone() {
        if (!TextUtils.isEmpty(phone)) {
            // Always formats for the region code "US", whatever the device locale is.
            return PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry());
        }
        return null;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * True when the account is verified (by email, or also by phone with the flag on) and the
     * HIPAA consent prompt is not pending.
     */
    public boolean isVerifiedAndConsented() {
        boolean verified = isEmailVerified();

        // Feature flag to also allow phone-verified accounts
        if (AppConfig.getInstance().isPhoneOnboarding()) {
            verified = verified || isPhoneVerified();
        }

        // Example: email unverified, phone verified and flag on gives verified true, but with
        // promptHipaaConsent null the result is still false because consent defaults to pending.
        return verified && !shouldPromptHipaaConsent();
    }

    /**
     * With the flag on, phone verification counts as well as email verification.
     */
    public boolean needsVerification() {
        boolean verified = isEmailVerified();

        // With the feature flag on, phone verification is accepted too
        if (AppConfig.getInstance().isPhoneOnboarding()) {
            verified = verified || isPhoneVerified();
        }

        return !verified;
    }

    public boolean isPhoneVerified() {
        if (phoneVerified == null) {
            return false;
        }
        return phoneVerified;
    }

    public boolean shouldPromptHipaaConsent() {
        if (promptHipaaConsent == null) {
            return true;
        }
        return promptHipaaConsent;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneVerified(Boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public void setPromptHipaaConsent(Boolean promptHipaaConsent) {
        this.promptHipaaConsent = promptHipaaConsent;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Identity columns are put directly, while optional strings and Booleans pass through
     * DbValueHelper so its rules for null and empty values apply.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("PharmacyId", pharmacyId);
        values.put("AccountId", accountId);
        DbValueHelper.putNonEmptyString(values, "UserToken", userToken);
        DbValueHelper.putNonEmptyString(values, "Email", email);
        DbValueHelper.putBoolean(values, "EmailVerified", emailVerified);
        DbValueHelper.putNonEmptyString(values, "Phone", phone);
        DbValueHelper.putBoolean(values, "PhoneVerified", phoneVerified);
        DbValueHelper.putBoolean(values, "PromptHipaaConsent", promptHipaaConsent);
        return values;
    }

    /**
     * Reads the columns written by toContentValues; the Boolean columns come back through
     * getBoolean, so their null handling follows that helper.
     */
    public Account(Cursor cursor) {
        pharmacyId = DbValueHelper.getString(cursor, "PharmacyId");
        accountId = DbValueHelper.getString(cursor, "AccountId");
        userToken = DbValueHelper.getString(cursor, "UserToken");
        email = DbValueHelper.getString(cursor, "Email");
        emailVerified = DbValueHelper.getBoolean(cursor, "EmailVerified");
        phone = DbValueHelper.getString(cursor, "Phone");
        phoneVerified = DbValueHelper.getBoolean(cursor, "PhoneVerified");
        promptHipaaConsent = DbValueHelper.getBoolean(cursor, "PromptHipaaConsent");
    }
}
