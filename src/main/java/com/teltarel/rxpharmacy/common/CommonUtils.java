/*
 * Formats a timestamp as device-format date and time text, either local or in UTC. It also
 * forwards the inbox profile lookup to CollectionUtils.getSelectedProfileId.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.text.format.DateFormat;

import com.teltarel.rxpharmacy.data.AccountLoadResult;

import java.util.Date;
import java.util.TimeZone;

public class CommonUtils {

    private CommonUtils() {}

    /**
     * Date and time in the device format, in the local time zone or else in UTC.
     */
    public static String formatTimestamp(Context context, long millis, boolean local) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        // Both formats get UTC so that the date and the time describe the instant in the same
        // zone. For example, millis 0 prints midnight of January 1, 1970.
        if (!local) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        Date date = new Date(millis);
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    public static String getInboxProfileId(AccountLoadResult result) {
        // Same single-profile rule: null unless the account has exactly one profile.
        return CollectionUtils.getSelectedProfileId(result);
    }
}
