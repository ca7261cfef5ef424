/*
 * Submits the phone verification code for a patient profile with a PUT to
 * user/profile/verify_phone_code. On a successful reply it marks that profile verified, saves it
 * locally and refreshes every data loader.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneCodeRequest extends UserTokenRequest<Void> {

    /**
     * Sent as a JSON number rather than a string, since it is held as an int.
     */
    private int verificationCode;
    private PatientProfile profile;

    public VerifyPhoneCodeRequest(Activity context, Account account,
                                  PatientProfile profile, int code, BaseJsonRequest.ResponseListener<Void> l) {
        super(context, Request.Method.PUT,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("verify_phone_code")
                        .build()
                        .toString(),
                account, l);
        this.verificationCode = code;
        this.profile = profile;
    }

    /**
     * A null profile gives a null body. Otherwise the code is always sent and the profile id only
     * when non-empty; for example, code 1234 with id "p1" gives
     * {"patient_profile_id":"p1","verification_code":1234}.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = null;
        if(profile != null) {
            json = new JSONObject();
            String patientProfileId = profile.getPatientProfileId();
            if(!TextUtils.isEmpty(patientProfileId)) {
                json.put("patient_profile_id", patientProfileId);
            }
            json.put("verification_code", verificationCode);
        }
        return json;
    }

    /**
     * The caller's PatientProfile object is changed in place before saveProfile, so the saved row
     * and the object in memory agree. A false success flag throws first and leaves both untouched.
     */
    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject json = new JSONObject(response);
        boolean ok = JsonUtils.getRequiredBoolean(json, "success");
        if(!ok) {
            throw new RxNetworkException("Verify unsuccessful");
        }
        // Update profile and notify loaders
        profile.setVerified(true);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveProfile(db, profile);
        RxDataLoader.refreshAll(context);
        return null;
    }
}
