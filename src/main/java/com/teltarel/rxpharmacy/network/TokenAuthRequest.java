/*
 * Extends pharmacy-level authentication by appending a LoginSignupToken to the auth value that
 * PharmacyRequest produces.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

public abstract class TokenAuthRequest<T> extends PharmacyRequest<T> {

    private String token;

    public TokenAuthRequest(Context context, int method, String requestURL, String pharmacyId, String token, BaseJsonRequest.ResponseListener<T> responseListener) {
        super(context, method, requestURL, pharmacyId, responseListener);
        this.token = token;
    }

    @Override
    protected String getAuthToken() {
        String authToken = super.getAuthToken();

        // Appended only when both values are non-empty; e.g. base "X" and token "t" give
        // "X,LoginSignupToken=t", otherwise the base value is returned unchanged.
        if (!TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(token)) {
            authToken += ",LoginSignupToken=" + token;
        }

        return authToken;
    }
}
