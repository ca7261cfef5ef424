/*
 * Sends an edit to a medication as a PUT through UserMedicationRequest. The body is keyed by the
 * medication's id.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses PUT with the medication request base; the identifier is added only when it is
 * non-empty.
 */
public class UpdateMedicationRequest extends UserMedicationRequest {

    public UpdateMedicationRequest(Activity activity, Account account, Medication medication, ResponseListener<Void> responseListener) {
        super(activity, Method.PUT, account, medication, responseListener);
    }

    @Override
    protected void addExtraFields(JSONObject jsonObject) throws JSONException {
        // medication is the field held by the base request. When its id is null or "", no
        // identifier key is written to the body.
        String medicationId = medication.getMedicationId();
        if (!TextUtils.isEmpty(medicationId)) {
            jsonObject.put("medicationListMedicationIdentifier", medicationId);
        }
    }

}
