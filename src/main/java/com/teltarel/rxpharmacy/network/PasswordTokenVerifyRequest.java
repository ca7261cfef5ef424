/*
 * Checks a password reset code by sending it in a POST body to the user/password_token endpoint,
 * authorised by the pharmacy id and token. It succeeds only when the reply's success flag is true.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which verifies the password reset token.
 *
 */
public class PasswordTokenVerifyRequest extends TokenAuthRequest<Void> {
    /**
     * The code the user entered, held until buildBody puts it into the request.
     */
    private String resetCode;

    /**
     * pharmacyId and token authorise the call; resetCode is sent in the body as "code".
     */
    public PasswordTokenVerifyRequest(Context context, String pharmacyId, String token, String resetCode, ResponseListener<Void> listeners) {
        super(context, Method.POST, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("password_token")
                .build().toString(), pharmacyId, token, listeners);

        // Stored after the super call because buildBody reads it when the body is built.
        this.resetCode = resetCode;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject request = new JSONObject();
        // The body is a single field, so a code of {"code": "123456"} is all the server receives.
        request.put("code", resetCode);

        return request;
    }

    @Override
    protected Void parseResponse(String data) throws RxNetworkException, JSONException {
        JSONObject response = new JSONObject(data);
        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        // A reply of {"success": false} raises RxNetworkException, and the listener gets an error
        // rather than null.
        if(!success) {
            throw new RxNetworkException("Verify reset unsuccessful");
        } else {
            return null;
        }
    }
}
