package com.teltarel.rxpharmacy.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * Adapts a RxResponseListener to a ResponseListener, passing on the
 * message from the server's error response when one can be parsed.
 *
 * @param <T> The type of object being parsed.
 */
public class RxResponseAdapter<T> implements BaseJsonRequest.ResponseListener<T> {
    private RxResponseListener<T> delegate;

    /**
     * The tag is not stored.
     */
    public RxResponseAdapter(String tag, RxResponseListener<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        RxErrorResponse errorResp = new RxErrorResponse(error);
        NetworkResponse resp = error.networkResponse;

        // no network response to parse
        if (resp == null) {
            delegate.onError(errorResp);
            return;
        }

        // otherwise, try to parse the error response
        try {
            byte[] data = resp.data;
            Map<String, String> headers = resp.headers;

            String responseStr = new String(data, HttpHeaderParser.parseCharset(headers, "utf-8"));
            JSONObject jsonObject = new JSONObject(responseStr);

            String message = JsonUtils.getStringOrDefault(jsonObject,
                    "message",
                    null);

            errorResp.setMessage(message);
        } catch (Exception e) {
            // ignored
        }

        delegate.onError(errorResp);
    }

    @Override
    public void onResponse(T response) {
        delegate.onResponse(response);
    }
}
