/*
 * Posts a phone number to the user/phone endpoint under the configured web service URL and API
 * version, and turns the JSON reply into a LoginResult. The result holds the login/signup token
 * and two flags telling the caller whether a verification code or a login comes next.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPhoneRequest extends PharmacyRequest<LoginResult> {

    private String phone;

    public CheckPhoneRequest(Context context, String pharmacyId,
                             String phone, BaseJsonRequest.ResponseListener<LoginResult> l) {
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("phone")
                        .build()
                        .toString(),
                pharmacyId, l);
        this.phone = phone;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("phone", phone);
        return json;
    }

    /**
     * The two flags are never both true, because loginRequired wins. For example
     * {"LoginSignupToken":"t","loginRequired":true} gives verification false and login true, while
     * {"LoginSignupToken":"t"} gives verification true and login false from the defaults.
     */
    @Override
    protected LoginResult parseResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);

        String loginSignupToken = JsonUtils.getRequiredString(json, "LoginSignupToken");
        boolean verificationCodeRequired =
                JsonUtils.getBooleanOrDefault(json, "verificationCodeRequired", true);
        boolean loginRequired =
                JsonUtils.getBooleanOrDefault(json, "loginRequired", false);
        if(loginRequired) {
            verificationCodeRequired = false;
        }

        LoginResult result = new LoginResult();
        result.setLoginSignupToken(loginSignupToken);
        result.setVerificationRequired(verificationCodeRequired);
        result.setLoginRequired(loginRequired);

        return result;
    }
}
