/*
 * Deletes a medication from the user's list on the server with an authenticated DELETE to
 * user/medication. The JSON body names the medication and its patient profile. Afterwards the same
 * medication is removed from the local database and every data loader is refreshed.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMedicationRequest extends UserTokenRequest<Void> {

    private Medication medication;

    public DeleteMedicationRequest(Activity context, Account account, Medication medication,
                                   BaseJsonRequest.ResponseListener<Void> l) {
        super(context, Request.Method.DELETE,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("medication")
                        .build()
                        .toString(),
                account, l);
        this.medication = medication;
    }

    /**
     * A null medication gives a null body. Otherwise each id is added only when non-empty, so a
     * medication with neither id yields an empty object {}.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = null;
        if(medication != null) {
            json = new JSONObject();
            String medicationId = medication.getMedicationId();
            if(!TextUtils.isEmpty(medicationId)) {
                json.put("medicationListMedicationIdentifier", medicationId);
            }
            String patientProfileId = medication.getPatientProfileId();
            if(!TextUtils.isEmpty(patientProfileId)) {
                json.put("patientProfileIdentifier", patientProfileId);
            }
        }
        return json;
    }

    /**
     * The reply body is never read, so reaching this method counts as success. The local row is
     * deleted by the same medication id that was sent.
     */
    @Override
    protected Void parseResponse(String response) {
        // Remove medication and notify loaders
        if(medication != null) {
            SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
            RxQueries.deleteMedication(db, medication.getMedicationId());
            RxDataLoader.refreshAll(context);
        }
        return null;
    }
}
