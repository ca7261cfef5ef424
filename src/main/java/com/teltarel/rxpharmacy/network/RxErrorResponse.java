/*
 * Holds the message of a failed request; it starts as null and is only filled through setMessage,
 * as RxResponseAdapter does when the server's error body holds one.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * The error response.
 */
public class RxErrorResponse {
    private String message;

    public RxErrorResponse(VolleyError error) {
        NetworkResponse errorResp = error.networkResponse;
        if (errorResp != null) {
            int statusCode = errorResp.statusCode;
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
