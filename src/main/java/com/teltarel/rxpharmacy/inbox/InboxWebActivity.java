/*
 * Shows an inbox link in a full-screen WebView with JavaScript enabled and a loading spinner.
 * onCreate starts two loaders. Loader 5 runs a ColorLoader, and its completion re-applies the
 * status bar color. Loader 16 runs an InboxBranchLinkLoader, whose URL is loaded into the WebView;
 * a null link or empty URL finishes the activity instead. InboxWebClient hides the spinner when a
 * page finishes.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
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
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.BranchLink;
import com.teltarel.rxpharmacy.db.loader.ColorLoader;
import com.teltarel.rxpharmacy.db.loader.InboxBranchLinkLoader;

public class InboxWebActivity extends AppCompatActivity {

    /**
     * The application context, used to construct both loaders.
     */
    protected Context context;
    private WebView webView;
    private View loadingSpinner;

    /**
     * Binds ActivityWebViewClient to this activity through getActivity and hides the spinner after
     * each finished page.
     */
    private class InboxWebClient extends ActivityWebViewClient {
        @Override
        protected Activity getActivity() {
            return InboxWebActivity.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to darker_gray when ThemeColors has no dark color. It is called in onCreate and
     * again after the ColorLoader completes.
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
        setContentView(R.layout.activity_web_inbox);

        webView = findViewById(R.id.webview);
        loadingSpinner = findViewById(R.id.loading_spinner);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new InboxWebClient());
        applyStatusBarColor();
        loadingSpinner.setVisibility(View.VISIBLE);

        final LoaderManager lm = getSupportLoaderManager();
        // The Void result is ignored; only completion matters, as the cue to read ThemeColors
        // again.
        lm.initLoader(5, null, new LoaderManager.LoaderCallbacks<Void>() {
            @Override
            public Loader<Void> onCreateLoader(int i, Bundle bundle) {
                return new ColorLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void aVoid) {
                applyStatusBarColor();
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {}
        });

        lm.initLoader(16, null, new LoaderManager.LoaderCallbacks<BranchLink>() {
            @Override
            public Loader<BranchLink> onCreateLoader(int id, Bundle args) {
                return new InboxBranchLinkLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<BranchLink> loader, BranchLink branchLink) {
                // A missing link and an empty URL both close the screen before anything is loaded.
                if (branchLink == null) {
                    finish(); // no link to show, close the screen
                    return;
                }

                String url = branchLink.getUrl();
                if (TextUtils.isEmpty(url)) {
                    finish(); // no link to show, close the screen
                    return;
                }

                // The spinner is shown again because onPageFinished hid it after any earlier page,
                // and the loader may deliver more than once.
                loadingSpinner.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }

            @Override
            public void onLoaderReset(Loader<BranchLink> loader) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
