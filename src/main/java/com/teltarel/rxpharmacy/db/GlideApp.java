package com.teltarel.rxpharmacy.db;

import android.content.Context;

/**
 * Entry point that hands out the app's request manager type instead of the library's base one.
 */
public final class GlideApp {

    /**
     * Delegates to Glide.with, so the returned manager's lifetime follows the given context.
     */
    public static GlideRequests with(final Context context) {
        // The cast only holds if the library is configured to create GlideRequests instances;
        // otherwise it throws ClassCastException.
        return (GlideRequests) com.bumptech.glide.Glide.with(context);
    }

}
