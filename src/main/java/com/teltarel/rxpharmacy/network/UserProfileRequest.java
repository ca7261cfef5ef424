/*
 * Sends a patient profile to the user/profile endpoint with whatever HTTP method the subclass
 * chooses, and on success stores that profile locally and returns its identifier. buildBody writes
 * only the non-empty profile fields and the optional rx number, then lets subclasses add keys
 * through addExtraFields. parseResponse runs the validateResponse hook, saves the profile, marks
 * the shared RefillSession confirmed for this profile and refreshes all loaders.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.refill.RefillSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This request sends a PatientProfile for a certain user through the /user/profile/ Api. On success the profile is
 * saved locally and its identifier is returned as the result of the request.
 */
public abstract class UserProfileRequest extends UserTokenRequest<String> {
    protected PatientProfile profile;
    /**
     * Only ever sent in the body, as "rxNumber" when non-empty; a null value, as passed by
     * PatientProfileRequest, omits the key.
     */
    private String rxNumber;

    public UserProfileRequest(Activity activity, int method, Account account, PatientProfile profile, String rxNumber, ResponseListener<String> adapter) {
        super(activity, method, Uri.parse(activity.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(activity.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("profile")
                .build().toString(), account, adapter);
        this.profile = profile;
        this.rxNumber = rxNumber;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        // With no profile there is no body at all, rather than an empty JSON object.
        if (profile == null) {
            return null;
        }

        JSONObject request = new JSONObject();
        String firstName = profile.getFirstName();
        if (!TextUtils.isEmpty(firstName)) {
            request.put("firstName", firstName);
        }
        String lastName = profile.getLastName();
        if (!TextUtils.isEmpty(lastName)) {
            request.put("lastName", lastName);
        }
        String dob = profile.getDateOfBirth();
        if (!TextUtils.isEmpty(dob)) {
            request.put("dateOfBirth", dob);
        }
        String defaultDeliveryType = profile.getDefaultDeliveryType();
        if (!TextUtils.isEmpty(defaultDeliveryType)) {
            request.put("defaultDeliveryType", defaultDeliveryType);
        }
        String defaultLocationIdentifier = profile.getDefaultLocationIdentifier();
        if (!TextUtils.isEmpty(defaultLocationIdentifier)) {
            request.put("defaultLocationIdentifier", defaultLocationIdentifier);
        }
        String defaultAddressIdentifier = profile.getDefaultAddressIdentifier();
        if (!TextUtils.isEmpty(defaultAddressIdentifier)) {
            request.put("defaultAddressIdentifier", defaultAddressIdentifier);
        }
        if (!TextUtils.isEmpty(rxNumber)) {
            request.put("rxNumber", rxNumber);
        }
        // The phone is passed through CollectionUtils.formatPhone first, and the key is omitted
        // when the formatted result is empty.
        String phone = CollectionUtils.formatPhone(profile.getPhone());
        if (!TextUtils.isEmpty(phone)) {
            request.put("phoneNumber", phone);
        }
        // Called last, so a subclass can add keys or replace any of the standard ones written
        // above.
        addExtraFields(request);
        return request;
    }

    protected void addExtraFields(JSONObject request) throws JSONException {
    }

    /**
     * Hook for subclasses to inspect the raw reply; throwing here stops parseResponse before the
     * profile is saved or the session changed. The default accepts every reply.
     */
    protected void validateResponse(String response) throws RxNetworkException, JSONException {
    }

    @Override
    protected String parseResponse(String responseString) throws RxNetworkException, JSONException {
        validateResponse(responseString);

        // Save the profile in the database
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // The stored row is the profile instance given to the constructor, not data from the
        // response, which is only passed to validateResponse.
        RxQueries.saveProfile(db, profile);

        RefillSession.getInstance().setConfirmed(true);
        RefillSession.getInstance().setProfileId(profile.getPatientProfileIdentifier());

        // Notify loaders that underlying data has changed
        RxDataLoader.refreshAll(context);
        return profile.getPatientProfileIdentifier();
    }
}
