/*
 * Opens a message URL in a WebView, sending authorization and client-data headers built from the
 * loaded account and pharmacy. start passes the URL as an extra. onCreate reads the URL, sets
 * needsLoad and starts RxDataLoader. Each loader result is stored in profileData and passed
 * through loadUrlWhenReady, which checks its preconditions, loads at most once and then clears
 * needsLoad.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.ActivityWebViewClient;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import java.util.HashMap;
import java.util.Map;

public class MessageWebActivity extends AppCompatActivity {

    /**
     * A null activity or an empty URL starts nothing.
     */
    public static void start(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(activity, MessageWebActivity.class);
        intent.putExtra("rxpharmacy.inbox.EXTRA_URL_PATH", url);
        activity.startActivity(intent);
    }

    private Context context;
    private WebView webView;
    private View loadingSpinner;

    /**
     * The latest RxDataLoader result, replaced on every delivery.
     */
    private AccountLoadResult profileData;

    private String url;
    /**
     * True from onCreate until a successful loadUrl call; after that, loadUrlWhenReady ignores
     * further deliveries.
     */
    private boolean needsLoad;

    private class MessageWebClient extends ActivityWebViewClient {

        @Override
        protected Activity getActivity() {
            return MessageWebActivity.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Each guard returns silently and leaves needsLoad true and the spinner showing, so a later
     * loader delivery can retry. An unverified account is the only case that shows a message, and
     * it shows again on each such delivery.
     */
    private void loadUrlWhenReady() {
        // precondition, we need to load url
        if (!needsLoad) {
            return;
        }

        // precondition, must have account and url to proceed
        if (profileData == null || TextUtils.isEmpty(url)) {
            return;
        }

        Account account = profileData.getAccount();
        if (account == null) {
            return;
        }
        else if (!account.isVerifiedAndConsented()) {
            // precondition, account must be verified
            SnackbarUtils.showMessage(MessageWebActivity.this, loadingSpinner, R.string.survey_account_needs_validation);
            return;
        }

        String userToken = account.getUserToken();
        if (TextUtils.isEmpty(userToken)) {
            return;
        }

        PharmacyInfo pharmacy = profileData.getPharmacyInfo();
        if (pharmacy == null) {
            return;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        String appToken = context.getString(R.string.default_app_token);
        String ciDeviceId = DeviceInfo.getInstance().getDeviceId();
        String buildNumber = "20201215";
        String osName = "Android";
        int osVer = android.os.Build.VERSION.SDK_INT;

        // Example: app token A, pharmacy id P and user token U produce the Authorization value
        // "AppToken=A,PharmacyId=P,UserToken=U".
        Map<String, String> headers = new HashMap<>();
        String authHeader = "AppToken=" + appToken;
        authHeader += ",";
        authHeader += "PharmacyId=" + pharmacyId;
        authHeader += ",";
        authHeader += "UserToken=" + userToken;
        headers.put("Authorization", authHeader);
        headers.put("Accept", "text/html");

        // Comma-separated key=value pairs; OsVersion is the integer SDK_INT, so SDK 30 gives
        // "OsVersion=30".
        String clientData = "VersionName=3.9.0";
        clientData += ",";
        clientData += "BuildNumber=" + buildNumber;
        clientData += ",";
        clientData += "DeviceId=" + ciDeviceId;
        clientData += ",";
        clientData += "OsName=" + osName;
        clientData += ",";
        clientData += "OsVersion=" + osVer;
        headers.put("ClientData", clientData);

        webView.loadUrl(url, headers);
        // Cleared only after loadUrl is called, so an early return above still allows a retry.
        needsLoad = false; // prevent duplicate loads
    }

    private void readUrlFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        url = intent.getStringExtra("rxpharmacy.inbox.EXTRA_URL_PATH");
    }

    /**
     * Uses the same darker_gray fallback as InboxWebActivity, applied once in onCreate.
     */
    protected void applyStatusBarColor() {
        Integer darkThemeColor = ThemeColors.getInstance().getDarkColor();
        if (darkThemeColor == null) {
            darkThemeColor = getResources().getColor(R.color.darker_gray);
        }

        Window window = getWindow();
        window.setStatusBarColor(darkThemeColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        setContentView(R.layout.activity_web_message);

        webView = findViewById(R.id.webview);
        loadingSpinner = findViewById(R.id.loading_spinner);

        readUrlFromIntent();

        // Set before the loader starts, because onLoadFinished checks it through loadUrlWhenReady.
        needsLoad = true;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MessageWebClient());
        applyStatusBarColor();
        loadingSpinner.setVisibility(View.VISIBLE);

        final LoaderManager lm = getSupportLoaderManager();
        lm.initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult data) {
                // Stored before the call because loadUrlWhenReady reads the field rather than
                // taking a parameter.
                profileData = data;
                loadUrlWhenReady();
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {}
        });
    }
}
