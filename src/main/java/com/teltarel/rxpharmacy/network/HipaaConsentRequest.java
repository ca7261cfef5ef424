/*
 * Sends a POST to the user/consent/hipaa endpoint that accepts the consent named by consentId. On
 * a true "result" it clears the account's HIPAA prompt flag locally. The body comes from
 * buildBody. parseResponse checks the reply, changes the same Account instance passed to the
 * constructor, writes it to the database and refreshes all loaders, so screens observing account
 * data see the flag cleared.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.data.Account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts a HIPAA consent with POST and clears the prompt flag on success.
 */
public class HipaaConsentRequest extends UserTokenRequest<Void> {
    /**
     * Held so parseResponse can update and re-save the same Account object the caller passed in;
     * the caller's instance therefore also sees the cleared flag.
     */
    private Account account;
    private String consentId;

    public HipaaConsentRequest(Activity activity, Account account, String consentId, ResponseListener<Void> adapter) {
        super(activity, Method.POST, Uri.parse(activity.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(activity.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("consent")
                .appendPath("hipaa")
                .build().toString(), account, adapter);
        this.account = account;
        this.consentId = consentId;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("userConsentIdentifier", consentId);
        // The body only ever accepts; there is no path that sends a decline.
        request.put("accept", true);
        return request;
    }

    @Override
    protected Void parseResponse(String responseString) throws RxNetworkException, JSONException {
        JSONObject responseObject = new JSONObject(responseString);
        boolean success = JsonUtils.getRequiredBoolean(responseObject, "result");
        if (!success) {
            throw new RxNetworkException("Accept Hippa unsuccessful");
        }

        // the account no longer requires a HIPAA consent action
        account.setPromptHipaaConsent(false);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveAccount(db, account);

        // Notify loaders that underlying data has been changed
        RxDataLoader.refreshAll(context);
        return null;
    }
}
