/*
 * Asks the service to send a phone verification code with a POST to
 * user/profile/send_verify_phone_code, using the account's token. The body names the patient
 * profile when one is given, and the reply must report success true.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class SendVerifyPhoneCodeRequest extends UserTokenRequest<Void> {

    private PatientProfile patientProfile;

    public SendVerifyPhoneCodeRequest(Activity activity, Account account, PatientProfile patientProfile,
                                      BaseJsonRequest.ResponseListener<Void> responseListener) {
        super(activity, Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                    .appendPath(activity.getString(R.string.rx_api_version))
                    .appendPath("user")
                    .appendPath("profile")
                    .appendPath("send_verify_phone_code")
                    .build().toString(),
                account, responseListener);
        this.patientProfile = patientProfile;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        // With no profile the body stays null rather than an empty object. With a profile whose id
        // is null or "", the body is an empty object {}.
        JSONObject jsonObject = null;
        if (patientProfile != null) {
            jsonObject = new JSONObject();
            String patientProfileId = patientProfile.getPatientProfileId();
            if (!TextUtils.isEmpty(patientProfileId)) {
                jsonObject.put("patient_profile_id", patientProfileId);
            }
        }
        return jsonObject;
    }

    @Override
    protected Void parseResponse(String json) throws RxNetworkException, JSONException {
        JSONObject jObject = new JSONObject(json);
        // An absent or null success throws JSONException, and false throws RxNetworkException with
        // "Send code unsuccessful".
        if (!JsonUtils.getRequiredBoolean(jObject, "success")) {
            throw new RxNetworkException("Send code unsuccessful");
        }
        return null;
    }

}
