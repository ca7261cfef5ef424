package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password for the session's user, then parses the returned user and saves it with the
 * given email and phone.
 */
public class CreatePasswordRequest extends TokenAuthRequest<Void> {

    private String password;
    private String email;
    private String phone;

    /**
     * pharmacyId and token go to TokenAuthRequest, which authorizes the call.
     */
    public CreatePasswordRequest(Context context, String pharmacyId, String token,
                                 String password, String email, String phone,
                                 BaseJsonRequest.ResponseListener<Void> l) {
        // POSTs to rx_webservice_url / rx_api_version / user. appendPath encodes each segment.
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .build()
                        .toString(),
                pharmacyId, token, l);
        this.password = password;
        this.email = email;
        this.phone = phone;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = new JSONObject();
        // Only the password goes in the body; the email and phone are kept for saving the user after
        // the response.
        json.put("password", password);
        return json;
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        // pharmacyId is not set in this class and comes from the superclass.
        UserDataParser.parseAndSaveUser(context, response, null, pharmacyId,
                email, phone, false);
        // The caller sees only a null result, so success is signalled by onSuccess alone.
        return null;
    }
}
