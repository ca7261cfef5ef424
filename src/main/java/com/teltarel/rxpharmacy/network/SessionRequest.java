/*
 * POSTs credentials through UserAuthRequest to the base URL with a "session" segment appended, and
 * marks the token as required.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

public class SessionRequest extends UserAuthRequest {

    public SessionRequest(Activity activity, String email, String password, String pharmId, RxResponseAdapter<Void> responseListener) {
        super(activity, Method.POST, email, password, pharmId, responseListener);
    }

    @Override
    protected Uri.Builder baseUriBuilder() {
        Uri.Builder builder = super.baseUriBuilder();
        builder.appendPath("session");
        return builder;
    }

    @Override
    protected boolean isTokenOptional() {
        return false;
    }

}
