/*
 * Shared helpers for request code: a date formatter, the auth header string for an account, and
 * parsers that turn server timestamps into epoch milliseconds. Every formatter here uses the US
 * locale and UTC, so device settings do not shift the values.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class for creating data used with volley requests.
 */
public class NetworkUtils {

    /**
     * Returns a new formatter on each call because SimpleDateFormat is not thread-safe and callers
     * may change it.
     */
    public static SimpleDateFormat createDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    public static String buildAuthHeader(Context context, Account userInfo) {
        if (context == null || userInfo == null) {
            return null;
        }

        String pharmacyId = userInfo.getPharmacyId();
        String userToken = userInfo.getUserToken();
        // Returns null rather than a partial header when either credential is empty; otherwise the
        // result looks like AppToken=<app>,PharmacyId=<pharmacy>,UserToken=<token>.
        if (TextUtils.isEmpty(pharmacyId) || TextUtils.isEmpty(userToken)) {
            return null;
        }

        String header = "AppToken=" +
                context.getString(R.string.default_app_token);
        header += ",PharmacyId=" + pharmacyId;
        header += ",UserToken=" + userToken;
        return header;
    }

    public static Long parseDate(String initialDate) {
        String standardFormat = "yyyy-MM-dd'T'HH:mm:ss";
        return parseDateWithFormat(initialDate, standardFormat);
    }

    public static Long parseDateWithFormat(String initialDate, String formatString) {
        if (TextUtils.isEmpty(initialDate)) {
            return null;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // parse reads from the start of the string and may ignore trailing text, so a value
            // with fractional seconds or a zone suffix after the seconds still parses, read as
            // UTC.
            Date date = formatter.parse(initialDate);
            return date.getTime();
        } catch (ParseException e) {
            RemoteLogger.getInstance().logError(
                    "NetworkUtils", "Unable to parse time for: " + initialDate);
        }

        return null;
    }
}
