package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that extends UserProfileRequest to include the patientProfileIdentifier of the profile.
 */
public class PatientProfileRequest extends UserProfileRequest {

    /**
     * Passes PUT and a null rxNumber, so the body never carries an rxNumber; the identifier
     * is added by addExtraFields instead.
     */
    public PatientProfileRequest(Activity activity, Account account, PatientProfile profile, ResponseListener<String> adapter) {
        super(activity, Method.PUT, account, profile, null, adapter);
    }

    @Override
    protected void addExtraFields(JSONObject request) throws JSONException {
        String patientProfileIdentifier = profile.getPatientProfileIdentifier();
        // The identifier is omitted when null or empty, so a new profile is sent without one.
        if (!TextUtils.isEmpty(patientProfileIdentifier)) {
            request.put("patientProfileIdentifier", patientProfileIdentifier);
        }
    }
}
