/*
 * Confirms the user's email by sending emailToken in a PATCH to user/email. On a successful reply
 * it marks the account's email as verified, saves the account to the local database and refreshes
 * every data loader.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailRequest extends UserTokenRequest<Void> {

    private Account account;
    private String emailToken;

    public VerifyEmailRequest(Activity context, Account account,
                              String emailToken, BaseJsonRequest.ResponseListener<Void> l) {
        super(context, Request.Method.PATCH,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                        .build()
                        .toString(),
                account, l);
        this.account = account;
        this.emailToken = emailToken;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("emailToken", emailToken);
        return json;
    }

    /**
     * A false success flag throws RxNetworkException before the account is touched. The flag is
     * set on the caller's own Account object before saveAccount, so both the saved row and that
     * object in memory show the email as verified.
     */
    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject json = new JSONObject(response);
        boolean ok = JsonUtils.getRequiredBoolean(json, "success");
        if(!ok) {
            throw new RxNetworkException("Verify unsuccessful");
        }
        // Update account and notify loaders
        account.setEmailVerified(true);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveAccount(db, account);
        RxDataLoader.refreshAll(context);
        return null;
    }
}
