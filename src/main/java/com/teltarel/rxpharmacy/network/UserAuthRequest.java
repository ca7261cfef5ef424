package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for authenticating with the API. The response may contain a user token in
 * a JSON object with the key "UserToken", and we parse that into an {@link Account} object for easy storage and retrieval.
 */
public abstract class UserAuthRequest extends UserTokenRequest<Void> {
    private String emailAddress;
    private String password;

    /**
     * Creates a new request to authenticate using the API. No {@link Account} object is passed in.
     * @param activity The {@link Activity} used for context.
     * @param method The method of the request being made.
     * @param emailAddress The email address used to refresh the user's login.
     * @param password The password used to refresh the user's login.
     * @param pharmacyId The pharmacy the user signs in to.
     * @param listener The {@link ResponseListener} used to handle the response.
     */
    public UserAuthRequest(Activity activity, int method, String emailAddress, String password, String pharmacyId, ResponseListener<Void> listener) {
        // No account is passed here; parseAndSaveUser then builds a new Account from the response.
        super(activity, method, null, pharmacyId, listener);

        this.emailAddress = emailAddress;
        this.password = password;
    }

    /**
     * Creates a new request to authenticate using the API. The response to this request modifies or refreshes
     * the data associated with the provided {@link Account}, so no email or password is required. If the email
     * and password are required, use {@link #UserAuthRequest(Activity, int, String, String, String, ResponseListener)}
     * instead.
     * @param activity The {@link Activity} used for context.
     * @param method The method of the request being made.
     * @param account An {@link Account} object used to refresh the user's data.
     * @param adapter The {@link ResponseListener} used to handle the response.
     */
    public UserAuthRequest(Activity activity, int method, Account account, ResponseListener<Void> adapter) {
        // email address and password are null as they are not used directly within this request
        super(activity, method, null, account, adapter);
        // With no credentials buildBody returns null, so these requests carry no body.
        this.emailAddress = null;
        this.password = null;
    }

    /**
     * Builds the body of the request that is sent to the API.
     * @return A json body for the current request, or {@code null} if the user credentials are not set.
     * @throws JSONException If there is a problem building the request body.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        // Both credentials are required; if either is null or empty no body is sent.
        if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(password)) {
            return null;
        }

        JSONObject request = new JSONObject();
        request.put("emailAddress", emailAddress);
        request.put("password", password);

        // Subclass fields are added after the credentials and may overwrite them.
        addExtraFields(request);
        return request;
    }

    /**
     * Method to inject additional values into the body of the request before it is fired off to the API.
     * @param request A json body for the current request.
     * @throws JSONException If there is a problem serializing the request fields to json.
     */
    protected void addExtraFields(JSONObject request) throws JSONException {
    }

    /**
     * Subclasses extend this builder, for example with query parameters, and getUrl builds from it
     * on every call.
     */
    protected Uri.Builder baseUriBuilder() {
        return Uri.parse(context.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user");
    }

    @Override
    public String getUrl() {
        return baseUriBuilder().build().toString();
    }

    /**
     * True lets a response without "UserToken" succeed; the existing token is then kept.
     */
    protected boolean isTokenOptional() {
        return true;
    }

    @Override
    protected Void parseResponse(String responseString) throws RxNetworkException, JSONException {
        // When skipped, the response is neither checked for success nor saved.
        if (skipSave()) {
            return null;
        }
        // The email given at construction is only a fallback; a non-empty email in the response
        // takes priority.
        UserDataParser.parseAndSaveUser(context, responseString, session, pharmacyId, emailAddress, null, isTokenOptional());
        return null;
    }

    protected boolean skipSave() {
        return false;
    }
}
