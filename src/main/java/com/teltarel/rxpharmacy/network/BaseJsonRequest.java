/*
 * Base for the app's JSON requests over Volley, which fixes the retry policy, the optional cache
 * policy, the request headers and the body encoding. Subclasses supply the body through buildBody
 * or buildBodyArray and turn the response text into a T through parseResponse. Volley calls
 * parseNetworkResponse, which decodes the bytes and calls parseResponse; deliverResponse then
 * hands the result to the listener. getHeaders calls getBody, so the body is built and cached
 * while the headers are built. Errors go to the same ResponseListener through Volley's error path.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonRequest<T> extends Request<T> {
	/**
	 * Encoded body from the first successful build, returned by later getBody calls; it stays null
	 * while no body is built.
	 */
	private byte[] cachedBody;

	/**
	 * Cache policy applied to responses that carry no expiry;
	 * null when responses are not cached.
	 */
	private final CacheExpiry cachePolicy;

	private final Response.Listener<T> listener;

	/**
	 * Application context, so a request that is waiting in the queue does not hold on to an
	 * activity.
	 */
	protected Context context;

	/**
	 * Implementers override onSuccess or onResponse, and onError or onErrorResponse; each name
	 * of a pair forwards to the other.
	 */
	public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
		/**
		 * The defaults in each pair call each other, so an implementation must override at least
		 * one method of each pair; if it overrides neither, the two defaults recurse until the
		 * stack overflows.
		 */
		default void onSuccess(T response) {
			onResponse(response);
		}

		@Override
		default void onResponse(T response) {
			onSuccess(response);
		}

		default void onError(VolleyError error) {
			onErrorResponse(error);
		}

		@Override
		default void onErrorResponse(VolleyError error) {
			onError(error);
		}
	}

	public BaseJsonRequest(Context context, int method, String url, ResponseListener<T> listener) {
		super(method, url, listener);

		this.context = context.getApplicationContext();
		this.listener = listener;

		// set cache policy
		this.cachePolicy = shouldCacheResponse() ? CacheExpiry.create(5) : null;

		// create retry policy. 100 seconds, max 1 retry
		int timeoutMs = 100 * 1000;
		// maxNumRetries 1 allows two attempts at most, and a backoff multiplier of 1.0 keeps each
		// timeout at 100000 ms.
		setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0F));
	}

	/**
	 * Runs inside the constructor, before any subclass field is assigned, so an override must not
	 * read subclass fields.
	 */
	protected boolean shouldCacheResponse() {
		return false;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			Cache.Entry cacheEntry;
			// Uses the charset from the Content-Type header, or utf-8 when it gives none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

			// apply the cache policy when the entry has no expiry
			if (cachePolicy != null && cacheEntry != null && cacheEntry.ttl <= 0) {
				// Runs only when caching is enabled and the server gave the entry no lifetime (ttl
				// <= 0); server-set expiries are kept.
				cacheEntry.etag = cachePolicy.getEtag();
				cacheEntry.softTtl = cachePolicy.getRefreshAt();    // stale time
				cacheEntry.ttl = cachePolicy.getExpiresAt();        // expire time
			}

			return Response.success(parseResponse(json), cacheEntry);
		} catch (UnsupportedEncodingException | JSONException e) {
			// JSON and charset failures are logged with the URL and reported as ParseError, while
			// an RxNetworkException becomes a VolleyError that wraps the raw response so that
			// error listeners can still read its status and body.
			String errMsg = "Unable to parse response for : " + getUrl() + " error: " + e.getMessage();
			RemoteLogger.getInstance().logError("JsonRequest", errMsg);

			return Response.error(new ParseError(e));
		} catch (RxNetworkException e) {
			// In this case the json is valid, but the application/server did not like some part of it
			return Response.error(new VolleyError(response));
		}
	}

	protected abstract T parseResponse(String s) throws RxNetworkException, JSONException;

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	protected String getAuthToken() {
		return null;
	}

	@Override
	public byte[] getBody() {
		// check if we have a cached version available
		if (cachedBody != null) {
			return cachedBody;
		}

        // build the body
        String bodyJson = null;
		// If both builders return a value, the object from buildBody wins. A null result is not
		// cached, so the builders run again on the next call.
		try {
            JSONObject body = buildBody();
            JSONArray bodyArray = buildBodyArray();
            if (body != null) {
                bodyJson = body.toString();
            } else if (bodyArray != null) {
                bodyJson = bodyArray.toString();
            }

            // no body to send
            if (bodyJson == null) {
                return null;
            }

            // Encoded as UTF-8 to match getBodyContentType.
            return (cachedBody = bodyJson.getBytes("utf-8"));
		} catch (JSONException | UnsupportedEncodingException e) {
			RemoteLogger.getInstance().logWtf("JsonRequest", "Unable to build body");
			return null;
		}
	}

    protected JSONObject buildBody() throws JSONException {
        return null;
    }

    protected JSONArray buildBodyArray() throws JSONException {
        return null;
    }

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();

		// For example, an app token "abc" and a request token "t1" give "AppToken=abc,t1"; with no
		// request token the header is just "AppToken=abc".
		String authToken = String.format("AppToken=%s",
				context.getString(R.string.default_app_token)
		);

		String requestToken = getAuthToken();
		if (!TextUtils.isEmpty(requestToken)) {
			authToken += "," + requestToken;
		}

		headers.put("Authorization", authToken);

		headers.put("ClientData", "VersionName=3.9.0,"
				+ "BuildNumber=20201215,"
				+ "DeviceId=" + DeviceInfo.getInstance().getDeviceId() + ","
				+ "OsName=Android,"
				+ "OsVersion=" + Build.VERSION.SDK_INT
		);

		headers.put("Accept", "application/json");

		// This call builds and caches the body, so Content-Type is only added when a subclass
		// gives a body.
		if (getBody() != null) {
			headers.put("Content-Type", "application/json");
		}

		return headers;
	}
}
