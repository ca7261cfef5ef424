/*
 * GETs the user's HIPAA consent for the given account through UserTokenRequest and parses it into
 * a HipaaPolicy. The consent id comes from the top level of the response, and the title and HTML
 * from the nested consentData object.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.HipaaPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the HIPAA consent text the user is asked to accept.
 */
public class HipaaPolicyRequest extends UserTokenRequest<HipaaPolicy> {
    /**
     * The URL is <rx_webservice_url>/<rx_api_version>/user/consent/hipaa, built from string
     * resources of the activity.
     */
    public HipaaPolicyRequest(Activity activity, Account account,
            BaseJsonRequest.ResponseListener<HipaaPolicy> listener) {
        super(activity, Request.Method.GET,
                Uri.parse(activity.getString(R.string.rx_webservice_url))
                        .buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("consent")
                        .appendPath("hipaa")
                        .build()
                        .toString(),
                account,
                listener);
    }

    @Override
    protected HipaaPolicy parseResponse(String jsonStr) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStr);
        // If consentData is missing, JSONException is thrown and BaseJsonRequest reports a
        // ParseError.
        JSONObject consentData = jsonObject.getJSONObject("consentData");

        // The id is read from the outer object, not from consentData.
        String consentIdentifier = JsonUtils.getRequiredString(jsonObject, "userConsentIdentifier");
        String consentTitle = JsonUtils.getRequiredString(consentData, "title");
        String consentHtml = JsonUtils.getRequiredString(consentData, "htmlText");

        return new HipaaPolicy(consentIdentifier, consentTitle, consentHtml);
    }
}
