/*
 * Starts a password reset by sending a POST to the user/password endpoint, authorised by the
 * pharmacy id and token. The call counts as done only when the reply's success flag is true.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which starts the password reset.
 *
 */
public class PasswordResetRequest extends TokenAuthRequest<Void> {
    /**
     * pharmacyId and the sign-up token authorise the call.
     */
    public PasswordResetRequest(Context context, String pharmacyId, String token, ResponseListener<Void> listener) {
        // The URL is built from the configured web service base, then the API version, then the
        // segments user and password.
        super(context, Method.POST, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("password")
                .build().toString(), pharmacyId, token, listener);
    }

    @Override
    protected Void parseResponse(String data) throws RxNetworkException, JSONException {
        JSONObject response = new JSONObject(data);
        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        // A false success flag becomes an RxNetworkException, so the listener sees a failure even
        // though the HTTP call itself returned. On true, the listener gets null.
        if(!success) {
            throw new RxNetworkException("Reset unsuccessful");
        } else {
            return null;
        }
    }
}
