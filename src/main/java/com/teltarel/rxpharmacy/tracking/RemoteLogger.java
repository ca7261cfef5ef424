package com.teltarel.rxpharmacy.tracking;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.LogRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;

import io.sentry.Sentry;
import io.sentry.SentryClient;

/**
 * RemoteLogger sends logs to the remote log api.
 * In debug mode it writes to the Android console instead.
 */

public class RemoteLogger
{
    //-- Log levels sent to the remote log api
    private static final int LEVEL_VERBOSE = 0;
    /**
     * These values are passed as the type to LogRequest and also choose the Android log method in
     * debug builds.
     */
    private static final int LEVEL_WARN = 1;
    private static final int LEVEL_ERROR = 2;
    private static final int LEVEL_WTF = 3;

    private String pharmacyId;
    private String pharmacyName;

    public String getPharmacyId()
    {
        return pharmacyId;
    }
    public String getPharmacyName()
    {
        return pharmacyName;
    }

    private Context appContext = null;
    public void attach(Application app)
    {
        this.appContext = app.getApplicationContext();
    }

    /**
     * A null pharmacy clears the stored id and name; empty values are not attached to the Sentry
     * client.
     */
    public void setPharmacy(PharmacyInfo pharmacy)
    {
        pharmacyId = (pharmacy == null) ? null : pharmacy.getId();
        pharmacyName = (pharmacy == null) ? null : pharmacy.getName();

        //-- Attach sentry data
        {
            SentryClient client = Sentry.getStoredClient();
            if (!TextUtils.isEmpty(pharmacyId))
                client.addTag("Pharmacy Id", pharmacyId);
            if (!TextUtils.isEmpty(pharmacyName))
                client.addTag("Pharmacy Name", pharmacyName);
        }
    }

    /**
     * Ensures log messages make it to the remote logs only when not in debug mode
     * When in debug mode we provide actual android console logs instead.
     */
    private void logRemote(final int type, String logTag, String logMsg)
    {
        //-- If in debug mode, simply use native android logging
        if (BuildUtils.isDebugBuild(appContext))
        {
            switch (type)
            {
                // Unknown levels are dropped in debug builds but are still sent remotely in other
                // builds.
                default:
                    //-- Do nothing
                    break;
                case LEVEL_VERBOSE:
                    Log.v(logTag, logMsg);
                    break;

                case LEVEL_WARN:
                    Log.w(logTag, logMsg);
                    break;

                case LEVEL_ERROR:
                    Log.e(logTag, logMsg);
                    break;
                case LEVEL_WTF:
                    Log.wtf(logTag, logMsg);
                    break;
            }
            return;
        }

        //-- Otherwise send the message to the remote log api
        String message = logTag + ": " + logMsg;
        // Responses and errors are ignored, so a failed log send is neither retried nor reported.
        LogRequest request = new LogRequest(appContext, type, message, new BaseJsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onError(VolleyError error)
            {
            }

            @Override
            public void onResponse(Void response)
            {
            }
        });
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    public static synchronized RemoteLogger getInstance()
    {
        if (instance == null)
            instance = new RemoteLogger();
        return instance;
    }


    private static RemoteLogger instance = null;
    private RemoteLogger()
    {
    }

    public void logWtf(String logTag, String logMsg)
    {
        logRemote(LEVEL_WTF, logTag, logMsg);
    }

    public void logError(String logTag, String logMsg)
    {
        // Only errors honour the reporting switch; other levels are logged regardless.
        if (BuildUtils.isReportingDisabled())
            return;

        logRemote(LEVEL_ERROR, logTag, logMsg);
    }

    public void logVerbose(String logTag, String logMsg)
    {
        logRemote(LEVEL_VERBOSE, logTag, logMsg);
    }

    public void logWarning(String logTag, String logMsg)
    {
        logRemote(LEVEL_WARN, logTag, logMsg);
    }
}
