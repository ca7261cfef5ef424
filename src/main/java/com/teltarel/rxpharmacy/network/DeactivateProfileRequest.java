/*
 * Sends an authenticated PUT to the user/profile/deactivate endpoint for one patient profile, then
 * mirrors the change locally. The constructor builds the URL from the web service base and API
 * version resources and keeps only the profile's id. buildBody wraps that id in a JSON object.
 * parseResponse deletes the profile from the local database and asks the data loaders to reload.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateProfileRequest extends UserTokenRequest<Void> {

    /**
     * Read from the profile once, at construction, so later changes to the PatientProfile object
     * do not alter what this request sends or deletes.
     */
    private final String profileId;

    public DeactivateProfileRequest(Activity activity, Account account, PatientProfile profile, BaseJsonRequest.ResponseListener<Void> responseListener) {
        super(activity, Method.PUT,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("deactivate")
                        .build().toString(),
                account, responseListener);
        profileId = profile.getProfileId();
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        // An empty or null id yields no body at all rather than a JSON object with a blank
        // identifier.
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }

        JSONObject container = new JSONObject();
        container.put("patientProfileIdentifier", profileId);
        return container;
    }

    @Override
    protected Void parseResponse(String response) {
        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // Success of the service call is all that matters
        RxQueries.deleteProfile(db, profileId);

        // Force a refresh of the data
        RxDataLoader.refreshAll(context);
        return null;
    }
}
