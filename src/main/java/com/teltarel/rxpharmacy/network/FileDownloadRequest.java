/*
 * Volley request that GETs a URL and writes the response bytes to a named file in the app's files
 * directory, then hands that File to the listener. The static getFilesDirFile gives the same path
 * to callers, so they can find the file without a request.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a response body into a file in the app's files directory.
 */
public class FileDownloadRequest extends Request<File> {
    private final Response.Listener<File> listener;
    private Context context;
    private String fileName;

    public interface FileResponseListener extends Response.Listener<File>, Response.ErrorListener {
    }

    public FileDownloadRequest(Context context, String url, String fileName,
                               FileResponseListener listener) {
        super(Method.GET, url, listener);
        // An empty or null name is rejected at once, before anything is queued.
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("No destination specified");
        }

        this.listener = listener;
        this.context = context.getApplicationContext();
        this.fileName = fileName;
    }

    /**
     * Uses the application context, so an activity or service context resolves to the same
     * directory.
     */
    public static File getFilesDirFile(Context context, String fileName) {
        File dir = context.getApplicationContext().getFilesDir();
        return new File(dir, fileName);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        // FileOutputStream truncates an existing file of the same name, so each download replaces
        // the last one.
        File downloadedFile = getFilesDirFile(context, fileName);

        try {
            // If write throws, the stream is still closed and the error is reported as a ParseError.
            try (FileOutputStream fos = new FileOutputStream(downloadedFile)) {
                fos.write(response.data);
            }

            // Cache headers are parsed, so Volley may cache the raw bytes according to the
            // server's headers.
            return Response.success(downloadedFile, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }
}
