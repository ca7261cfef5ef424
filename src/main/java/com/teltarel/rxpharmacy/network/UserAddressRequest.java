/*
 * Shared base for requests that send the user's address; subclasses choose the HTTP method and can
 * add body fields or inspect the response. The body carries only non-empty address fields. A
 * successful parse saves the same Address locally and reloads shared data.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base request for the user address endpoint.
 */
public abstract class UserAddressRequest extends UserTokenRequest<Void> {

    protected Address address;

    /**
     * The URL is always <base>/<version>/user/address, whatever the method.
     */
    public UserAddressRequest(
            Activity activity, int method, Account userInfo, Address address,
            ResponseListener<Void> listener) {
        super(activity, method, Uri.parse(activity.getString(R.string.rx_webservice_url)).
                        buildUpon().
                        appendPath(activity.getString(R.string.rx_api_version)).
                        appendPath("user").
                        appendPath("address").
                        build().
                        toString(),
                userInfo,
                listener);
        this.address = address;
    }

    @Override
    protected JSONObject buildBody() throws JSONException {
        if (address == null) {
            return null;
        }

        // Each field is sent only when non-empty, so a blank second line is left out instead of
        // sent as an empty string; the zip code goes out under the postalCode key.
        JSONObject body = new JSONObject();
        String addressNickname = address.getAddressName();
        if (!TextUtils.isEmpty(addressNickname)) {
            body.put("addressName", addressNickname);
        }
        String address1 = address.getAddressLine1();
        if (!TextUtils.isEmpty(address1)) {
            body.put("address1", address1);
        }
        String address2 = address.getAddressLine2();
        if (!TextUtils.isEmpty(address2)) {
            body.put("address2", address2);
        }
        String city = address.getCity();
        if (!TextUtils.isEmpty(city)) {
            body.put("city", city);
        }
        String state = address.getState();
        if (!TextUtils.isEmpty(state)) {
            body.put("state", state);
        }
        String postalCode = address.getZipCode();
        if (!TextUtils.isEmpty(postalCode)) {
            body.put("postalCode", postalCode);
        }

        // Runs last, so a subclass may overwrite any of the standard keys as well as add new ones.
        addExtraFields(body);
        return body;
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        // Runs before the save, so a subclass that rejects the response by throwing keeps the
        // address out of the database and skips the refresh.
        onParsed(response);
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveAddress(db, address);
        RxDataLoader.refreshAll(context);

        return null;
    }

    protected void addExtraFields(JSONObject body) throws JSONException {

    }

    protected void onParsed(String response) throws RxNetworkException, JSONException {
        // Noop implementation
    }

}
