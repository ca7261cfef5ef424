/*
 * Reports handled exceptions to Sentry through a lazily created singleton. init must run first: it
 * turns reporting on only when the sentry_url string resource is non-empty. Until then, or
 * whenever BuildUtils says reporting is disabled, reportException does nothing.
 */
package com.teltarel.rxpharmacy.tracking;

import android.app.Application;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BuildUtils;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;

public class CrashReporter
{
    private static CrashReporter instance = null;
    public static synchronized CrashReporter getInstance()
    {
        if (instance == null)
            instance = new CrashReporter();
        return instance;
    }

    private boolean enabled = false;
    private CrashReporter()
    {
    }

    public void init(Application app)
    {
        // Reset first, so a repeat init with an empty URL leaves reporting off.
        enabled = false;
        //-- Attach sentry reports
        String sentryUrl = app.getString(R.string.sentry_url);
        if (!TextUtils.isEmpty(sentryUrl))
        {
            SentryClient client = Sentry.init(sentryUrl, new AndroidSentryClientFactory(app));
            client.addTag("Build Flavor", "acme");
            client.addTag("Build Type", "release");
            enabled = true;
        }
    }

    public void reportException(Throwable t)
    {
        if (!enabled || BuildUtils.isReportingDisabled())
            return;

        // Wrapping marks the throwable as handled, and the original stays reachable as the cause.
        Sentry.capture(new RxHandledException(t));
    }
}
