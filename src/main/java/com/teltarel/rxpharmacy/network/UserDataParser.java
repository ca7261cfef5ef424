/*
 * Turns a user response into stored account data: the account row, its patient profiles with their
 * medications, and its addresses. parseAndSaveUser is the entry point. It validates the top-level
 * flags, builds or updates the Account and saves it. It then calls saveProfiles, which calls
 * saveMedications for each profile, and saveAddresses, before refreshing every loader. Profiles,
 * medications and addresses are each rebuilt by deleting the account's rows first, but only when
 * the matching array is present, so an absent array keeps the stored rows. Single list items that
 * fail to parse are skipped without stopping the rest.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataParser {
    private static void saveAddresses(SQLiteDatabase database, Account account, JSONObject jsonObject) {
        JSONArray addressArray;
        try {
            // getJSONArray throws when the key is missing or not an array; both cases are mapped
            // to null so the method returns before any delete.
            addressArray = jsonObject.getJSONArray("addresses");
        } catch (JSONException e) {
            addressArray = null;
        }
        if (addressArray == null) {
            // No addresses on the response for the account
            return;
        }
        // Delete and rebuild the address list
        RxQueries.deleteAddressesForAccount(database, account);
        for (int i = 0; i < addressArray.length(); ++i) {
            try {
                JSONObject addressObject = addressArray.getJSONObject(i);
                // Required fields are address identifier, first line, city, state and postal code;
                // a missing one skips only this address. Name and second line fall back to null.
                String addressIdentifier = JsonUtils.getRequiredString(addressObject, "addressIdentifier");
                Address address = new Address(account.getAccountId());
                address.setAddressId(addressIdentifier);
                address.setAddressName(JsonUtils.getStringOrDefault(addressObject, "addressName", null));
                address.setAddressLine1(JsonUtils.getRequiredString(addressObject, "address1"));
                address.setAddressLine2(JsonUtils.getStringOrDefault(addressObject, "address2", null));
                address.setCity(JsonUtils.getRequiredString(addressObject, "city"));
                address.setState(JsonUtils.getRequiredString(addressObject, "state"));
                address.setZipCode(JsonUtils.getRequiredString(addressObject, "postalCode"));
                RxQueries.saveAddress(database, address);
            } catch (JSONException e) {
                // Just skip ones that don't parse
            }
        }
    }

    private static void saveMedications(SQLiteDatabase database, Account account, String patientProfileId, JSONObject jsonObject) {
        // Medications are stored under the profile id, so an empty id stores none.
        if (TextUtils.isEmpty(patientProfileId)) {
            return;
        }
        JSONArray medicationArray;
        try {
            medicationArray = jsonObject.getJSONArray("medicationList");
        } catch (JSONException e) {
            medicationArray = null;
        }
        if (medicationArray == null) {
            // No medications on the response for the profile
            return;
        }
        // No delete happens here; saveProfiles has already removed every medication of the account
        // before this loop runs, so these rows are added to an empty set.
        for (int i = 0; i < medicationArray.length(); ++i) {
            try {
                JSONObject medicationObject = medicationArray.getJSONObject(i);
                // Identifier and rx number are required; the name may be absent, and date and
                // refill count go through parseDate and parseRefills, which yield null rather than
                // throwing.
                String medId = JsonUtils.getRequiredString(medicationObject, "medicationListMedicationIdentifier");
                String medName = JsonUtils.getOptionalString(medicationObject, "rxName");
                String medRx = JsonUtils.getRequiredString(medicationObject, "rxNumber");
                String lastRefilledDateString = JsonUtils.getStringOrDefault(medicationObject, "lastRefilledDate", null);
                String refillsLeft = JsonUtils.getStringOrDefault(medicationObject, "remainingRefills", null);
                Medication med = new Medication(account.getAccountId());
                med.setPatientProfileId(patientProfileId);
                med.setMedicationId(medId);
                med.setName(medName);
                med.setRxNumber(medRx);
                med.setLastRefilledDate(parseDate(lastRefilledDateString));
                med.setRefillsRemaining(parseRefills(refillsLeft));
                RxQueries.saveMedication(database, med);
            } catch (JSONException e) {
                // Just skip ones that don't parse
            }
        }
    }

    /**
     * Returns null for empty input without logging, and logs and returns null for text that is not
     * an integer; for example "3" gives 3 and "three" gives null.
     */
    private static Integer parseRefills(String refillsLeft) {
        Integer refills = null;
        if (!TextUtils.isEmpty(refillsLeft)) {
            try {
                refills = Integer.parseInt(refillsLeft);
            } catch (NumberFormatException e) {
                RemoteLogger.getInstance().logError("UserDataParser", "Unable to parse number of refills left: " + refillsLeft);
            }
        }
        return refills;
    }

    private static void saveProfiles(SQLiteDatabase database, Account account, JSONObject jsonObject) {
        JSONArray profileArray;
        try {
            profileArray = jsonObject.getJSONArray("profiles");
        } catch (JSONException e) {
            profileArray = null;
        }
        if (profileArray == null) {
            // No profiles on the response for the account
            return;
        }
        // Delete and rebuild the profile and medication lists
        RxQueries.deleteProfilesForAccount(database, account);
        // Medications are cleared for the whole account, not per profile, because each profile's
        // list is rebuilt below.
        RxQueries.deleteMedicationsForAccount(database, account);
        for (int i = 0; i < profileArray.length(); ++i) {
            try {
                JSONObject profileObject = profileArray.getJSONObject(i);
                String profileId = JsonUtils.getRequiredString(profileObject, "patientProfileIdentifier");

                PatientProfile profile = new PatientProfile(account.getAccountId(), profileId);
                // A profile without a "patient" object throws here and is skipped entirely,
                // including its medications.
                JSONObject patientObject = profileObject.getJSONObject("patient");
                profile.setFirstName(JsonUtils.getStringOrDefault(patientObject, "firstName", null));
                profile.setLastName(JsonUtils.getStringOrDefault(patientObject, "lastName", null));
                profile.setDateOfBirth(JsonUtils.getStringOrDefault(patientObject, "dateOfBirth", null));
                profile.setPhone(JsonUtils.getStringOrDefault(patientObject, "phoneNumber", null));
                profile.setDefaultDeliveryType(JsonUtils.getStringOrDefault(patientObject, "defaultDeliveryType", null));
                profile.setDefaultLocationIdentifier(JsonUtils.getStringOrDefault(patientObject, "defaultLocationIdentifier", null));
                profile.setDefaultAddressIdentifier(JsonUtils.getStringOrDefault(patientObject, "defaultAddressIdentifier", null));

                // The verified flag is only taken from the response when a phone number is
                // present; with no phone the profile is always stored as unverified.
                boolean phoneVerified = false;
                if (!TextUtils.isEmpty(profile.getPhone())) {
                    phoneVerified = JsonUtils.getBooleanOrDefault(patientObject, "phoneNumberVerified", false);
                }
                profile.setPhoneVerified(phoneVerified);

                // Update medications tied to patient profile
                saveMedications(database, account, profileId, profileObject);

                RxQueries.saveProfile(database, profile);
            } catch (JSONException e) {
                // Just skip ones that don't parse
            }
        }
    }

    private static Long parseDate(String dateString) {
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }

        Long ms = null;
        try {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            // The pattern has no zone, so the text is read as UTC; text after the seconds is not
            // consumed and does not cause a ParseException.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            ms = formatter.parse(dateString).getTime();
        } catch (ParseException e) {
            RemoteLogger.getInstance().logError("UserDataParser", "Unable to parse time: " + dateString);
        }
        return ms;
    }

    public static void parseAndSaveUser(Context context, String responseString, Account account, String pharmacyId, String fallbackEmail, String fallbackPhone, boolean allowNullToken) throws RxNetworkException, JSONException {
        JSONObject responseObject = new JSONObject(responseString);
        // A false "success" flag throws RxNetworkException before any account field is changed or
        // anything is saved.
        boolean success = JsonUtils.getRequiredBoolean(responseObject, "success");
        if (!success) {
            throw new RxNetworkException("User request unsuccessful");
        }
        String userToken;
        // Callers choose whether the token may be absent; when it is required, a reply without
        // "UserToken" fails before any state changes.
        if (allowNullToken) {
            userToken = JsonUtils.getStringOrDefault(responseObject, "UserToken", null);
        } else {
            userToken = JsonUtils.getRequiredString(responseObject, "UserToken");
        }

        // accountDetails, its accountIdentifier and the top-level promptHipaaConsent are all
        // required; the identifier is only used when a new Account has to be created.
        JSONObject accountDetailsObject = responseObject.getJSONObject("accountDetails");
        String accountIdentifier = JsonUtils.getRequiredString(accountDetailsObject, "accountIdentifier");
        boolean promptHipaaConsent = JsonUtils.getRequiredBoolean(responseObject, "promptHipaaConsent");
        boolean emailVerified = JsonUtils.getBooleanOrDefault(responseObject, "userEmailAddressVerified", false);
        boolean phoneVerified = JsonUtils.getBooleanOrDefault(responseObject, "userPhoneVerified", false);

        String userEmail = JsonUtils.getStringOrDefault(responseObject, "userEmailAddress", null);
        String userPhone = JsonUtils.getStringOrDefault(responseObject, "userPhone", null);

        // Values in the response override the caller's fallbacks only when non-empty; for example
        // a caller email with an empty "userEmailAddress" keeps the caller email.
        if (!TextUtils.isEmpty(userPhone)) {
            fallbackPhone = userPhone;
        }
        if (!TextUtils.isEmpty(userEmail)) {
            fallbackEmail = userEmail;
        }

        if (account == null) {
            // Request had a totally fresh <Account>
            account = new Account(pharmacyId, accountIdentifier);
        }
        // Update other Account fields
        if (!TextUtils.isEmpty(userToken)) {
            // Token, email and phone are only overwritten when a non-empty value is available, so
            // an existing account otherwise keeps its stored values; the flags below are always
            // overwritten.
            account.setUserToken(userToken);
        }
        if (!TextUtils.isEmpty(fallbackEmail)) {
            account.setEmail(fallbackEmail);
        }
        if (!TextUtils.isEmpty(fallbackPhone)) {
            account.setPhone(fallbackPhone);
        }
        account.setPromptHipaaConsent(promptHipaaConsent);
        account.setEmailVerified(emailVerified);
        account.setPhoneVerified(phoneVerified);

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        // Re-save the Account / Profiles / Medications / Addresses
        RxQueries.saveAccount(db, account);
        // The account is saved before its profiles and addresses, which are created with its
        // account id.
        saveProfiles(db, account, accountDetailsObject);
        saveAddresses(db, account, accountDetailsObject);

        // Notify loaders that underlying data has changed
        RxDataLoader.refreshAll(context);
    }
}
