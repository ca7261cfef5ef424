package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

/**
 *
 * An implementation of a request which uses a pharmacy for authentication.
 *
 */
public abstract class PharmacyRequest<T> extends BaseJsonRequest<T> {
    /** Each pharmacy has its own id for authentication. */
    protected String pharmacyId;

    public PharmacyRequest(Context context, int method, String requestURL, String pharmacyId, ResponseListener<T> listener) {
        super(context, method, requestURL, listener);

        this.pharmacyId = pharmacyId;
    }

    @Override
    protected String getAuthToken() {
        // A null or empty pharmacy id sends no auth token at all.
        if(TextUtils.isEmpty(pharmacyId)) {
            return null;
        } else {
            // Subclasses may append to this value; UserTokenRequest adds ",UserToken=...".
            return "PharmacyId=" + pharmacyId;
        }
    }
}
