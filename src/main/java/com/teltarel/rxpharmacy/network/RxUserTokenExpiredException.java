/*
 * VolleyError subtype carrying the network response, so handlers can single out this failure by
 * its type.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class RxUserTokenExpiredException extends VolleyError {

    public RxUserTokenExpiredException(NetworkResponse networkResponse) {
        super(networkResponse);
    }
}
