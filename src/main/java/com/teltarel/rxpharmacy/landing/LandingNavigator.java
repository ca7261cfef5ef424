package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Opens a landing destination, the pharmacy's coupon page, from pushes and links.
 */
public class LandingNavigator {

    /**
     * An empty destination keeps the user on the current screen.
     */
    public static void navigateTo(String destination, Activity activity, Bundle options) {
        if (activity == null || TextUtils.isEmpty(destination)) {
            return;
        }

        // Any URI is opened with ACTION_VIEW, and the system picks the app that handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
        try {
            // The options are passed on as the start options, such as a transition animation.
            activity.startActivity(intent, options);
        } catch (ActivityNotFoundException e) {
            // no browser installed, stay here
        }
    }
}
