/*
 * Opens a user session by POSTing the password to the user/session endpoint under the pharmacy id
 * and token given to TokenAuthRequest. On success the raw response is passed to UserDataParser
 * together with the email and phone, which saves the user before the listener is called.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends TokenAuthRequest<Void> {
    /**
     * Kept from the constructor until buildBody and parseResponse run on the same instance.
     */
    private String password;
    private String email;
    private String phone;

    /**
     * The URL is <rx_webservice_url>/<rx_api_version>/user/session.
     */
    public LoginRequest(Context context, String pharmacyId, String token, String password, String email, String phone, ResponseListener<Void> listener) {
        super(context,
                Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("session")
                        .build()
                        .toString(),
                pharmacyId,
                token,
                listener);

        this.password = password;
        this.email = email;
        this.phone = phone;
    }

    /**
     * Only the password goes in the body; the email and phone are used only when the
     * response is saved.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("password", password);

        return body;
    }

    @Override
    protected Void parseResponse(String responseStr) throws RxNetworkException, JSONException {
        // parse user data
        UserDataParser.parseAndSaveUser(context, responseStr, null, pharmacyId, email, phone, false);

        // The listener always receives null; the user data is only available through what
        // UserDataParser saved.
        return null;
    }
}
