/*
 * Posts to the user/email endpoint with the account's user-token authentication, without
 * overriding buildBody, and succeeds only when the response's success flag is true.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendEmailRequest extends UserTokenRequest<Void> {

    public ResendEmailRequest(Activity activity, Account account, ResponseListener<Void> responseListener) {
        super(activity, Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                        .build().toString(),
                account, responseListener);
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject container = new JSONObject(response);

        // A false flag becomes an RxNetworkException, so the failure is reported instead of
        // returning null as a success would.
        if (!JsonUtils.getRequiredBoolean(container, "success")) {
            throw new RxNetworkException("Resend unsuccessful");
        }

        return null;
    }
}
