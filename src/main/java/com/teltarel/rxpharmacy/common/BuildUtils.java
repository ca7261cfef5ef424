/*
 * Static build and platform checks: the Android Q check reads SDK_INT, the debug check compares
 * the build_type string resource with "debug", and the demo and reporting flags are static fields
 * that start false and are never set here.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.os.Build;

import com.teltarel.medicap.R;

public class BuildUtils {
    private static boolean reportingDisabled = false;
    private static boolean demoBuild = false;

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * A null Context counts as not debug.
     */
    public static boolean isDebugBuild(Context context) {
        if (context == null) {
            return false;
        }

        final String buildType = context.getResources().getString(R.string.build_type);
        return "debug".equals(buildType);
    }

    public static boolean isDemoBuild() {
        return demoBuild;
    }

    public static boolean isReportingDisabled() {
        return reportingDisabled;
    }

    public static boolean isOptedOut() {
        return false;
    }
}
