/*
 * Shared base for requests on the user medication endpoint; subclasses choose the HTTP method and
 * may extend the body or check the response. The body names the profile, the prescription number
 * and the name. A successful parse saves the medication locally and reloads shared data.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base request for the user medication endpoint.
 */
public abstract class UserMedicationRequest extends UserTokenRequest<Void> {

    protected Medication medication;

    public UserMedicationRequest(Activity activity, int method, Account userInfo,
            Medication medication, ResponseListener<Void> listener) {
        // The URL stays <base>/<version>/user/medication for every method, and the medication is
        // identified in the body, not the path.
        super(activity, method, Uri.parse(activity.getString(R.string.rx_webservice_url)).
                        buildUpon().
                        appendPath(activity.getString(R.string.rx_api_version)).
                        appendPath("user").
                        appendPath("medication").
                        build().
                        toString(),
                userInfo,
                listener);
        this.medication = medication;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        if (medication == null) {
            return null;
        }

        JSONObject body = new JSONObject();
        String profileId = medication.getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            body.put("patientProfileIdentifier", profileId);
        }
        // Unlike the profile id and the name, the prescription number is added without an
        // emptiness check.
        body.put("rxNumber", medication.getRxNumber());
        String medicationName = medication.getRxName();
        if (!TextUtils.isEmpty(medicationName)) {
            body.put("rxName", medicationName);
        }

        // Called after the standard keys are set, so overrides can replace them.
        addExtraFields(body);
        return body;
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        // If onParsed throws, the local save and the refresh below do not run.
        onParsed(response);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveMedication(db, medication);
        RxDataLoader.refreshAll(context);

        return null;
    }

    protected void addExtraFields(JSONObject body) throws JSONException {

    }

    protected void onParsed(String response) throws RxNetworkException, JSONException {
        // Noop implementation
    }

}
