package com.teltarel.rxpharmacy.network;

import com.android.volley.Response;

/**
 * Response listener that also receives errors as RxErrorResponse.
 *
 * @param <T> The type of object being parsed.
 */
public interface RxResponseListener<T> extends Response.Listener<T> {
    /**
     * Called instead of an error listener, with the server's message when RxResponseAdapter could
     * parse one.
     */
    void onError(RxErrorResponse error);
}
