/*
 * Uploads one file as an attachment to an inbox conversation through a hand-built
 * multipart/form-data POST on HttpURLConnection instead of a Volley request. send() hands a
 * Callable to RxHelper.subscribeCallable. The Callable runs sendRequest, which opens the
 * connection with the account's auth header, writes the body through writeMultipartBody and
 * returns the reply text, which is then parsed into an UploadResult. The random boundary is fixed
 * in the constructor and shared by the Content-Type header and every boundary line of the body.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.rx.RxHelper;
import com.teltarel.rxpharmacy.data.Account;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAttachmentUpload {

    private static final char[] boundaryChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890".toCharArray();
    private Context context;
    private Account account;
    private String conversationId;
    private File file;
    private String boundary;
    private BaseJsonRequest.ResponseListener<String> listener;

    public MessageAttachmentUpload(Context context, Account account, File file,
                                   String conversationId,
                                   BaseJsonRequest.ResponseListener<String> l) {
        // Only the application context is kept, so the upload holds no reference to an Activity
        // that may finish while it runs.
        this.context = context.getApplicationContext();
        this.account = account;
        this.conversationId = conversationId;
        this.file = file;
        this.boundary = generateBoundary();
        this.listener = l;
    }

    /**
     * Picks a length of 30 to 40, since nextInt(11) yields 0 to 10, then draws each character
     * uniformly from boundaryChars. For example, a draw of 5 gives a 35-character boundary.
     */
    private String generateBoundary() {
        StringBuilder boundary = new StringBuilder();
        Random rand = new Random();
        int boundaryLength = rand.nextInt(11) + 30;
        int chars = boundaryChars.length;
        for(int i=0; i<boundaryLength; i++) {
            int randIndex = rand.nextInt(chars);
            boundary.append(boundaryChars[randIndex]);
        }
        return boundary.toString();
    }

    /**
     * Any exception from sendRequest, and an empty or null reply, become the default UploadResult
     * with success false and no message id. A JSONException from parsing the reply is not caught
     * here and propagates out of call.
     */
    private Callable<UploadResult> createUploadCallable() {
        return new Callable<UploadResult>() {
            @Override
            public UploadResult call() throws JSONException {
                String response;
                try {
                    response = sendRequest();
                 } catch(Exception e) {
                    return new UploadResult();
                }

                if(TextUtils.isEmpty(response)) {
                    return new UploadResult();
                }
                JSONObject json = new JSONObject(response);
                boolean success = JsonUtils.getRequiredBoolean(json, "success");
                // A reply can report success without message_id, in which case the listener
                // receives null as the id.
                String messageId = JsonUtils.getStringOrDefault(json, "message_id", null);
                return new UploadResult(success, messageId);
            }
        };
    }

    /**
     * Reads the whole reply line by line and appends a newline after every line, so non-empty text
     * always ends with one.
     */
    private String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            if(br != null) {
                br.close();
            }
        }

        return sb.toString();
    }

    private String boundaryLine() {
        return "--" + boundary + "\r\n";
    }

    private String contentDispositionHeader() {
        return "Content-Disposition: form-data; name=attachment; filename=\"" +
                (file != null? file.getName() : "attachment_file") + "\"\r\n";
    }

    private String contentTypeHeader() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Chooses the part's type from the first two bytes only, compared as unsigned values 0 to 255:
     * 137,80 gives image/png; 255,216 gives image/jpeg; 71,73 gives image/gif; 37,80 gives
     * application/pdf; anything else falls back to image/jpeg. A null file gives an empty type.
     */
    private String detectMimeType() throws IOException {
        if(file == null) {
            return "";
        }
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        byte[] bytes = new byte[4];
        in.read(bytes, 0, 4);
        in.close();
        int first = toUnsignedInt(bytes[0]);
        int second = toUnsignedInt(bytes[1]);
        String mimeType = "image/jpeg";         // default, so treat anything other than images/pdf as image/jpeg
        if(first == 137 && second == 80) {
            mimeType = "image/png";
        } else if(first == 255 && second == 216) {
            mimeType = "image/jpeg";
        } else if(first == 71 && second == 73) {
            mimeType = "image/gif";
        } else if(first == 37 && second == 80) {
            mimeType = "application/pdf";
        }
        return mimeType;
    }

    /**
     * Java bytes are signed, so masking with 0xFF turns, for example, the byte -1 into 255 to
     * match the constants above.
     */
    private int toUnsignedInt(byte b) {
        return b & 0xFF;
    }

    private String closingBoundary() {
        return "--" + boundary + "--\r\n";
    }

    /**
     * Returns null without any network call when the context or account is missing, which the
     * callable treats as a failed upload.
     */
    private String sendRequest() throws IOException {
        if(context == null || account == null) {
            return null;
        }

        String urlStr = Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                    .appendPath(context.getString(R.string.rx_api_version))
                    .appendPath("inbox")
                    .appendPath("conversation")
                    .appendPath(conversationId)
                    .appendPath("message")
                    .appendPath("attachment")
                    .build()
                    .toString();

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        String authHeader = NetworkUtils.buildAuthHeader(context, account);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", authHeader);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", contentTypeHeader());

        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;
        try {
            connection.setDoOutput(true);
            // Chunked mode with 0 uses the default chunk size, so the file is streamed without its
            // total length being known first.
            connection.setChunkedStreamingMode(0);
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
            writeMultipartBody(dataOutputStream);

            // Reading the response code completes the request before the body is read. For an
            // error status, HttpURLConnection's getInputStream throws IOException, which the
            // callable reports as a failure.
            connection.getResponseCode();

            inputStream = new BufferedInputStream(connection.getInputStream());
            String result = readStream(inputStream);
            return result;
        } finally {
            if(dataOutputStream != null) {
                dataOutputStream.close();
            }
            if(inputStream != null) {
                inputStream.close();
            }
            connection.disconnect();
        }
    }

    /**
     * Copies the file in 1024-byte chunks and closes the file stream even if a write fails; a null
     * file writes nothing.
     */
    private void copyFile(OutputStream dataOutputStream) throws IOException {
        if(file == null) {
            return;
        }
        BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
        byte[] buf = new byte[1024];
        int read;
        try {
            while((read = fileInputStream.read(buf)) != -1) {
                dataOutputStream.write(buf, 0, read);
            }
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Writes a single part in the order the multipart format requires: the opening boundary, the
     * Content-Disposition and Content-Type headers, a blank line, the raw file bytes, a CRLF, then
     * the closing boundary with its two trailing hyphens.
     */
    private void writeMultipartBody(DataOutputStream dataOutputStream) throws IOException {
        String mimeType = detectMimeType();
        String partHeaders = contentDispositionHeader();
        partHeaders += "Content-Type: " + mimeType + "\r\n";

        dataOutputStream.writeBytes(boundaryLine());
        dataOutputStream.writeBytes(partHeaders);
        dataOutputStream.writeBytes("\r\n");
        copyFile(dataOutputStream);
        dataOutputStream.writeBytes("\r\n");
        dataOutputStream.writeBytes(closingBoundary());
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    /**
     * The listener receives onResponse with the message id only when the reply's success flag was
     * true; every other result, including a failed connection or a missing account, produces
     * onError.
     */
    public void send() {
        RxHelper.subscribeCallable(createUploadCallable(), new Consumer<UploadResult>() {
            @Override
            public void accept(UploadResult result) {
                if(result.isSuccess()) {
                    listener.onResponse(result.getMessageId());
                } else {
                    listener.onError(new VolleyError("Unable to send attachment"));
                }
            }
        });
    }

    /**
     * Carries the outcome out of the callable. The no-argument constructor is the failure value,
     * with success false and messageId null.
     */
    private static class UploadResult {
        private boolean success = false;
        private String messageId = null;

        public UploadResult() {
        }

        public String getMessageId() {
            return messageId;
        }

        public boolean isSuccess() {
            return success;
        }

        public UploadResult(boolean success, String messageId) {
            this.success = success;
            this.messageId = messageId;
        }
    }
}
