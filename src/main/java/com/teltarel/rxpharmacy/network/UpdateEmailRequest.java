/*
 * Asks the server to set the user's email address by posting emailAddress to user/email. The
 * request is authenticated with a pharmacy id and token passed in, rather than with a stored
 * account.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailRequest extends TokenAuthRequest<Void> {

    private String email;

    public UpdateEmailRequest(Context context,
                              String pharmacyId, String token, String email,
                              BaseJsonRequest.ResponseListener<Void> l) {
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                        .build()
                        .toString(),
                pharmacyId, token, l);
        this.email = email;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("emailAddress", email);
        return json;
    }

    /**
     * The reply is ignored and nothing is saved locally; null is the only value a Void result can
     * hold.
     */
    @Override
    protected Void parseResponse(String response) {
        return null;
    }
}
