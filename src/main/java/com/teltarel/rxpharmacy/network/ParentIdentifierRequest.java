/*
 * POSTs the user's credentials through UserAuthRequest and adds a parent identifier to the body
 * when one is given. The token is marked as required.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentIdentifierRequest extends UserAuthRequest {

    private String parentIdentifier;

    public ParentIdentifierRequest(Activity activity, String email, String password, String pharmId,
                                   String parentIdentifier, RxResponseAdapter<Void> responseListener) {
        super(activity, Method.POST, email, password, pharmId, responseListener);
        this.parentIdentifier = parentIdentifier;
    }

    @Override
    protected void addExtraFields(JSONObject jsonObject) throws JSONException {
        // The base fields are written first. parentIdentifier is added only when it is non-empty,
        // so null or "" leaves the key out.
        super.addExtraFields(jsonObject);
        if (!TextUtils.isEmpty(parentIdentifier)) {
            jsonObject.put("parentIdentifier", parentIdentifier);
        }
    }

    @Override
    protected boolean isTokenOptional() {
        return false;
    }
}
