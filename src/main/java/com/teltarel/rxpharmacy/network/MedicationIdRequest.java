/*
 * Posts a medication for an account and copies the medicationListMedicationIdentifier from the
 * reply onto the request's Medication object. The listener is typed Void, so the id reaches
 * callers only through that object.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which posts a medication and parses the response into a medication id.
 *
 */
public class MedicationIdRequest extends UserMedicationRequest {
    public MedicationIdRequest(Activity activity, Account account, Medication medication, ResponseListener<Void> listener) {
        super(activity, Method.POST, account, medication, listener);
    }

    @Override
    protected void onParsed(String data) throws RxNetworkException, JSONException {
        JSONObject response = new JSONObject(data);
        String medicationId = JsonUtils.getRequiredString(response, "medicationListMedicationIdentifier");

        // An empty id counts as a parse failure and raises RxNetworkException, so the medication
        // is never given an empty id here.
        if(TextUtils.isEmpty(medicationId)) {
            throw new RxNetworkException("Unable to parse medication id");
        } else {
            medication.setMedicationId(medicationId);
        }
    }
}
