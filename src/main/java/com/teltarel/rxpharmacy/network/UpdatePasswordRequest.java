/*
 * Sends a new password together with a code to the user password endpoint as a PUT. It
 * authenticates with a pharmacy id and a user token passed in directly rather than through an
 * Account. Nothing is stored locally; the only results are success or an RxNetworkException.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to change user password.
 */
public class UpdatePasswordRequest extends TokenAuthRequest<Void> {

    private String password;
    private String code;

    public UpdatePasswordRequest(
            Context context, String pharmacyId, String userToken, String password, String code,
            ResponseListener<Void> listener) {
        super(context, Request.Method.PUT, Uri.parse(context.getString(R.string.rx_webservice_url)).
                buildUpon().
                appendPath(context.getString(R.string.rx_api_version)).
                appendPath("user").
                appendPath("password").
                build().
                toString(),
                pharmacyId,
                userToken,
                listener);
        this.password = password;
        this.code = code;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        // JSONObject.put drops the key when the value is null, so a null password or code is left
        // out of the body rather than sent as null.
        body.put("password", password);
        body.put("code", code);
        return body;
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject json = new JSONObject(response);
        boolean isSuccess = JsonUtils.getRequiredBoolean(json, "success");
        if (!isSuccess) {
            throw new RxNetworkException("Update password unsuccessful");
        }

        return null;
    }
}
