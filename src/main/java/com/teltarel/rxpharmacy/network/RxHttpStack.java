/*
 * Volley HTTP stack that sends each request through OkHttp. executeRequest copies the shared
 * client with the request's timeout and merges the request headers with the extra ones. It maps
 * Volley's method number to its name and attaches a body only where the method allows one. It then
 * runs the call synchronously and hands the status, headers and body stream back to Volley.
 */
package com.teltarel.rxpharmacy.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

/**
 * Http stack on OkHttp, which sends every method the requests use, PATCH and DELETE with their
 * bodies included.
 */
public class RxHttpStack extends BaseHttpStack {
    /** Indexed by the Request.Method constants, GET (0) to PATCH (7). */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /**
     * Each per-request copy made by newBuilder shares this client's connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // The one request timeout applies separately to connecting, reading and writing.
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        Map<String, String> headers = new HashMap<>(request.getHeaders());
        // On a duplicate name, the additional headers replace the request's own.
        headers.putAll(additionalHeaders);

        // The method number is used directly as an index into METHODS.
        String method = METHODS[request.getMethod()];
        byte[] body = request.getBody();
        // POST, PUT and PATCH must carry a body, even an empty one; GET and HEAD carry none.
        if (body == null && HttpMethod.requiresRequestBody(method)) {
            body = new byte[0];
        }
        // GET and HEAD do not permit a body, so any body they return is dropped. The content type
        // comes from getBodyContentType.
        RequestBody requestBody = body == null || !HttpMethod.permitsRequestBody(method) ? null
                : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);

        okhttp3.Request okRequest = new okhttp3.Request.Builder()
                .url(request.getUrl())
                .headers(Headers.of(headers))
                .method(method, requestBody)
                .build();

        // execute blocks the calling thread, and any IOException from it passes straight to
        // Volley.
        Response response = requestClient.newCall(okRequest).execute();
        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        // Each header line, repeated names included, becomes its own Volley Header.
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }

        // Volley reads and closes the stream, which releases the connection.
        ResponseBody responseBody = response.body();
        return new HttpResponse(response.code(), responseHeaders,
                (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
