/*
 * Posts patient profile details for a session together with an Rx number. It copies the
 * patientProfileIdentifier from the reply onto the request's PatientProfile object.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which posts profile information and parses the response into an id.
 *
 */
public class PatientProfileIdRequest extends UserProfileRequest {
    public PatientProfileIdRequest(Activity activity, Account session, PatientProfile profile, String rxNumber, ResponseListener<String> listener) {
        super(activity, Method.POST, session, profile, rxNumber, listener);
    }

    @Override
    protected void validateResponse(String data) throws RxNetworkException, JSONException {
        JSONObject response = new JSONObject(data);
        String personId = JsonUtils.getRequiredString(response, "patientProfileIdentifier");

        // An empty identifier is treated as a failed parse, so the profile is never given an empty
        // id by this request.
        if(TextUtils.isEmpty(personId)) {
            throw new RxNetworkException("Unable to parse profile id");
        } else {
            profile.setProfileId(personId);
        }
    }
}
