package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web links in the web view and hands other links (tel:, mailto:, market: ...) to the apps
 * that open them.
 */
public abstract class ActivityWebViewClient extends WebViewClient {

    protected abstract Activity getActivity();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load web pages, and a null URL, itself.
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }

        Activity activity = getActivity();
        if (activity != null) {
            CollectionUtils.openUrl(activity, url);
        }
        // The link counts as handled even without an activity, so the web view never tries to load
        // a non-web scheme.
        return true;
    }
}
