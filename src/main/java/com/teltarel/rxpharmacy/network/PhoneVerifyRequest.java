/*
 * Confirms a user's phone number by sending the entered verification code in a PATCH to the
 * user/phone endpoint, authorised by the pharmacy id and token. It reports success only when the
 * reply's success flag is true.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which handles phone number verification.
 *
 */
public class PhoneVerifyRequest extends TokenAuthRequest<Void> {
    private String verificationCode;

    /**
     * pharmacyId and token authorise the PATCH; verificationCode is the code the user entered.
     */
    public PhoneVerifyRequest(Context context, String pharmacyId, String token, String verificationCode, ResponseListener<Void> listeners) {
        // The URL is built from the configured web service base, the API version, then user and
        // phone. PATCH is used rather than POST.
        super(context, Method.PATCH, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("phone")
                .build().toString(),pharmacyId, token, listeners);

        this.verificationCode = verificationCode;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject request = new JSONObject();
        // The code is sent under the key verificationCode as the only body field.
        request.put("verificationCode", verificationCode);

        return request;
    }

    @Override
    protected Void parseResponse(String data) throws RxNetworkException, JSONException {
        JSONObject response = new JSONObject(data);
        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        // A false flag becomes RxNetworkException, so a wrong code reaches the listener as an
        // error and not as null.
        if(!success) {
            throw new RxNetworkException("Verify phone unsuccessful");
        } else {
            return null;
        }
    }
}
