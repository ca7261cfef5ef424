/*
 * Posts an address for the signed-in account and copies the addressIdentifier from the reply onto
 * the request's Address object. The listener receives no value, so callers read the new id from
 * that object.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A request which posts an address and parses the response into an address id.
 *
 */
public class AddressIdRequest extends UserAddressRequest {
    public AddressIdRequest(Activity activity, Account session, Address address, ResponseListener<Void> listener) {
        super(activity, Method.POST, session, address, listener);
    }

    @Override
    protected void onParsed(String data) throws RxNetworkException, JSONException {
        JSONObject response = new JSONObject(data);
        String id = JsonUtils.getRequiredString(response, "addressIdentifier");

        // An empty identifier is rejected the same way as a missing one, so this request only ever
        // stores a non-empty id on the address.
        if(TextUtils.isEmpty(id)) {
            throw new RxNetworkException("Unable to parse address id");
        } else {
            address.setAddressId(id);
        }
    }
}
