/*
 * Requests a password reset for an email address and, once the server reports success, wipes
 * locally stored data. It authenticates at the pharmacy level through PharmacyRequest, taking only
 * a pharmacy id and an email rather than an account.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRequest extends PharmacyRequest<Void> {

    private String email;

    public ResetPasswordRequest(Context context, String pharmacyId, String email, BaseJsonRequest.ResponseListener<Void> responseListener) {
        super(context, Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("password")
                        .build().toString(),
                pharmacyId, responseListener);
        this.email = email;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject container = new JSONObject();
        // The email goes in as given; with a null email, org.json's put removes the key, leaving
        // an empty object.
        container.put("emailAddress", email);
        return container;
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject container = new JSONObject(response);
        if (!JsonUtils.getRequiredBoolean(container, "success")) {
            throw new RxNetworkException("Reset password unsuccessful");
        }

        // Success of the service call is all that matters
        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // Runs only after the success check; whatever RxQueries.clearAll removes is gone before
        // the loaders refresh.
        RxQueries.clearAll(db);
        RxDataLoader.refreshAll(context);
        return null;
    }
}
