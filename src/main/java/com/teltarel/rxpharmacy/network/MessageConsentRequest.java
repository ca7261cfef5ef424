/*
 * Posts message consent for a pharmacy to inbox/user/{pharmacyId}/consent as an account-token
 * request. The body is a JSON array rather than an object, and the reply must carry success true.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sets the consent status for the messaging functionality
public class MessageConsentRequest extends UserTokenRequest<Void> {

    /**
     * Sets the consent status only for the message type
     */
    public MessageConsentRequest(Activity activity, Account account, String pharmacyId,
                                 BaseJsonRequest.ResponseListener<Void> responseListener) {
        // pharmacyId becomes a single path segment, and appendPath encodes any reserved characters
        // in it.
        super(activity, Method.POST,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("user")
                        .appendPath(pharmacyId)
                        .appendPath("consent")
                        .build().toString(), account, responseListener);
    }

    @Override
    protected JSONArray buildBodyArray() {
        // The body is the one-element array ["Message"].
        JSONArray jArray = new JSONArray();
        jArray.put("Message");
        return jArray;
    }

    @Override
    protected Void parseResponse(String json) throws RxNetworkException, JSONException {
        JSONObject jObject = new JSONObject(json);
        // An absent or null success throws JSONException, and a false value throws
        // RxNetworkException.
        if (!JsonUtils.getRequiredBoolean(jObject, "success")) {
            throw new RxNetworkException("Message consent unsuccessful");
        }
        return null;
    }
}
