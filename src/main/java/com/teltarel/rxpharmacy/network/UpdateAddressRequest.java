package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses PUT with the address request base; the body gets addressIdentifier only when the
 * address has a non-empty id.
 */
public class UpdateAddressRequest extends UserAddressRequest {

    public UpdateAddressRequest(Activity activity, Account account, Address address, ResponseListener<Void> responseListener) {
        super(activity, Method.PUT, account, address, responseListener);
    }

    @Override
    protected void addExtraFields(JSONObject jsonObject) throws JSONException {
        // address must be non-null here, since getAddressId is called without a check.
        String addressId = address.getAddressId();
        // A null or empty id leaves addressIdentifier out of the body entirely, rather than
        // sending it empty.
        if (!TextUtils.isEmpty(addressId)) {
            jsonObject.put("addressIdentifier", addressId);
        }
    }
}
