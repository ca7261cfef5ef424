/*
 * Stand-in for the Branch deep-linking SDK (io.branch.referral.Branch), whose link service cannot
 * be had here. initSession reads the opening link itself: the query parameters of the data URI
 * the activity was opened with become the session parameters (a value holding a JSON object, such
 * as nav_to, is handed on as one), with +clicked_branch_link telling whether a link opened the
 * app at all. As from Branch, the answer comes later on the main thread.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    /**
     * The context is ignored here; Branch reads the app's Branch key and settings through it.
     */
    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /** The instance getAutoInstance made; null before it ran, as in the SDK. */
    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null) {
                params.put("~referring_link", data.toString());
            }
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    String value = data.getQueryParameter(name);
                    params.put(name, value.startsWith("{") ? new JSONObject(value) : value);
                }
            }
        } catch (JSONException e) {
            params = null;
            error = new BranchError("Unable to read the link parameters: " + e.getMessage());
        }
        final JSONObject referringParams = params;
        final BranchError branchError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(referringParams, branchError);
            }
        });
        return true;
    }
}
