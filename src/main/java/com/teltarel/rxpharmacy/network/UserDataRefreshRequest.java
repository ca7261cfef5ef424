package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.Account;

/**
 * Fetches user data with GET from the base user URL, with the refresh_profiles flag added as
 * a query parameter.
 */
public class UserDataRefreshRequest extends UserAuthRequest {
    private String refreshProfiles;
    /**
     * When true, parseResponse returns without parsing or saving anything from the response.
     */
    private boolean skipSave = false;

    /**
     * Creates a new request to refresh user data. This variant of the request asks for the profiles to be refreshed.
     * @param activity The {@link Activity} used for context.
     * @param account The {@link Account} which contains the user token.
     * @param adapter The {@link ResponseListener} used to handle response messages.
     */
    public UserDataRefreshRequest(Activity activity, Account account, ResponseListener<Void> adapter) {
        this(activity, account, adapter, true);
    }

    /**
     * Creates a new request to refresh user data. This variant of the request optionally asks for the profiles to be
     * refreshed, depending on the value of the {@code refreshProfiles} parameter.
     * @param activity The {@link Activity} used for context.
     * @param account The {@link Account} which contains the user token.
     * @param adapter The {@link ResponseListener} used to handle response messages.
     * @param refreshProfiles Sent as the {@code refresh_profiles} query parameter: {@code 1} if {@code true},
     * {@code 0} if {@code false}.
     */
    public UserDataRefreshRequest(Activity activity, Account account, ResponseListener<Void> adapter, boolean refreshProfiles) {
        super(activity, Method.GET, account, adapter);
        // Stored as the string the server expects: true becomes "1", false becomes "0".
        this.refreshProfiles = refreshProfiles ? "1" : "0";
    }

    @Override
    protected Uri.Builder baseUriBuilder() {
        Uri.Builder builder = super.baseUriBuilder();
        // Appended in baseUriBuilder so getUrl always carries the flag.
        builder.appendQueryParameter("refresh_profiles", refreshProfiles);
        return builder;
    }

    @Override
    protected boolean skipSave() {
        return skipSave;
    }

    /**
     * After this call the response is no longer parsed or saved.
     */
    public void disableSave() {
        skipSave = true;
    }
}
