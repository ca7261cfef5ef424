/*
 * Stateless static helpers. Many public methods are aliases of one core method: isEmpty,
 * isSignedIn, isAccountVerified, getSelectedProfileId, findProfile, getProfileName,
 * toSecondsFromMidnight or getRowBackground. Changing a core method therefore changes every alias
 * of it. Most helpers answer null input with null, an empty string or false instead of throwing.
 * Time helpers work in seconds from midnight and follow the device's 12/24-hour setting. The
 * intent helpers ignore a missing handler app.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.DrawableRes;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.AccountSettings;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: empty checks, account and profile lookups, time and date
 * text, and small intents.
 */
public class CollectionUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private CollectionUtils() {}

    //-- Collections

    /**
     * A null collection counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        // Alias of isEmpty, so a null collection also counts as empty here.
        return isEmpty(collection);
    }

    public static boolean isListEmpty(List<?> list) {
        return isEmpty(list);
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    //-- Accounts and profiles

    /**
     * An account counts as signed in once it has an account id.
     */
    public static boolean isSignedIn(Account account) {
        // TextUtils.isEmpty treats null and "" alike, so an empty id also counts as signed out.
        return account != null && !TextUtils.isEmpty(account.getAccountId());
    }

    public static boolean isPresent(Account account) {
        return isSignedIn(account);
    }

    public static boolean hasAccount(Account account) {
        return isSignedIn(account);
    }

    /**
     * Verified and past the HIPAA prompt (see Account.isVerifiedAndConsented).
     */
    public static boolean isAccountVerified(Account account) {
        return account != null && account.isVerifiedAndConsented();
    }

    public static boolean isRegisteredAccount(Account account) {
        return isAccountVerified(account);
    }

    public static String getAccountId(AccountLoadResult result) {
        // A null result, or a result with no account, gives null instead of throwing.
        if (result == null || result.getAccount() == null) {
            return null;
        }
        return result.getAccount().getAccountId();
    }

    /**
     * The id of the only profile of the account; null when there are none or several, so the
     * caller lets the user choose.
     */
    public static String getSelectedProfileId(AccountLoadResult result) {
        ArrayList<PatientProfile> profiles = (result == null) ? null : result.getPatientProfiles();
        // isEmpty is checked before size(), so a null list never reaches size(). For example, two
        // profiles give null and one profile gives its id.
        if (isEmpty(profiles) || profiles.size() != 1) {
            return null;
        }
        return profiles.get(0).getProfileId();
    }

    public static String getInboxProfileId(AccountLoadResult result) {
        return getSelectedProfileId(result);
    }

    public static String getCurrentPatientId(AccountLoadResult result) {
        return getSelectedProfileId(result);
    }

    public static PatientProfile findProfile(AccountLoadResult result, String profileId) {
        // A blank profileId returns null early, so a profile with an empty id can never match.
        if (result == null || isEmpty(result.getPatientProfiles()) || TextUtils.isEmpty(profileId)) {
            return null;
        }

        for (PatientProfile profile : result.getPatientProfiles()) {
            // equals is called on the non-null argument, so a profile with a null id simply fails
            // to match.
            if (profileId.equals(profile.getProfileId())) {
                return profile;
            }
        }
        return null;
    }

    public static PatientProfile findPatientProfile(AccountLoadResult result, String profileId) {
        return findProfile(result, profileId);
    }

    public static String getProfileName(PatientProfile profile) {
        if (profile == null) {
            return "";
        }
        // Null names become empty strings, so the result never contains the text "null".
        String first = (profile.getFirstName() == null) ? "" : profile.getFirstName();
        String last = (profile.getLastName() == null) ? "" : profile.getLastName();
        // trim drops the joining space when a part is missing: "Ann" with a null last name gives
        // "Ann " and then "Ann". Both names null give "".
        return (first + " " + last).trim();
    }

    public static String getTitle(PatientProfile profile) {
        return getProfileName(profile);
    }

    public static String getSubtitle(Context context, PatientProfile profile) {
        // The context is unused; the date of birth is returned exactly as stored.
        return (profile == null) ? null : profile.getDateOfBirth();
    }

    /**
     * Initials of the first and last name, upper case.
     */
    public static String getProfileOrbText(PatientProfile profile) {
        String text = "";
        if (profile == null) {
            return text;
        }
        if (!TextUtils.isEmpty(profile.getFirstName())) {
            // charAt(0) cannot fail because the empty check ran first. For example, "ann" and
            // "lee" give "al", which becomes "AL".
            text += profile.getFirstName().charAt(0);
        }
        if (!TextUtils.isEmpty(profile.getLastName())) {
            text += profile.getLastName().charAt(0);
        }
        // Upper-casing uses the default locale, so the result depends on device language rules.
        return text.toUpperCase(Locale.getDefault());
    }

    /**
     * Medications have no document URL.
     */
    public static String getUrl(Context context, Medication medication) {
        return null;
    }

    /**
     * The coupon page of the pharmacy, or null without settings.
     */
    public static String getLandingDestination(AccountSettings accountSettings) {
        return (accountSettings == null) ? null : accountSettings.getCouponUrl();
    }

    //-- Time and date

    public static int toSecondsFromMidnight(int hours, int minutes) {
        // For example, 7 and 30 give 25200 + 1800 = 27000. There is no range check, so hours of 24
        // or more give values past one day.
        return hours * 3600 + minutes * 60;
    }

    public static int toTimeOfDay(int hours, int minutes) {
        return toSecondsFromMidnight(hours, minutes);
    }

    public static String getTimePattern(Context context) {
        // The device's 24-hour setting picks the pattern, for example "14:05" versus "2:05 PM".
        return DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    }

    public static String getDateTimePattern(Context context, boolean withWeekday) {
        // The date part comes first and the time pattern is appended, for example "EEE, MMM d,
        // h:mm a" with the weekday on a 12-hour device.
        return (withWeekday ? "EEE, MMM d, " : "MMM d, ") + getTimePattern(context);
    }

    /**
     * Time of day for seconds from midnight; empty for null.
     */
    public static String formatSeconds(Context context, Integer secondsFromMidnight) {
        if (secondsFromMidnight == null) {
            return "";
        }
        // The calendar starts at the current moment and only hour and minute are replaced. The
        // pattern shows neither the date nor the seconds, so those leftovers do not appear. For
        // example, 27000 gives hour 7 and minute 30, printed as "7:30 AM" or "07:30".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, secondsFromMidnight / 3600);
        calendar.set(Calendar.MINUTE, (secondsFromMidnight % 3600) / 60);
        return DateFormat.format(getTimePattern(context), calendar).toString();
    }

    public static boolean isToday(Calendar calendar) {
        return isSameDay(calendar, Calendar.getInstance());
    }

    public static boolean isTomorrow(Calendar calendar) {
        Calendar tomorrow = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over into the next year, so on December 31 the comparison
        // correctly expects January 1 of the next year.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return isSameDay(calendar, tomorrow);
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Calendar fields are compared rather than milliseconds, so any two times on the same
        // calendar day match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatDate(Context context, Long millis) {
        // Shorthand for the date without the time.
        return formatDate(context, millis, false);
    }

    /**
     * Date in the device format, with the time when asked; empty for null.
     */
    public static String formatDate(Context context, Long millis, boolean withTime) {
        if (millis == null) {
            return "";
        }
        Date date = new Date(millis);
        // Uses the device's short date format for the context.
        String text = DateFormat.getDateFormat(context).format(date);
        if (withTime) {
            // The time, in the device's time format, is joined to the date with a single space.
            text += " " + DateFormat.getTimeFormat(context).format(date);
        }
        return text;
    }

    /**
     * Returns null when the text is null or does not parse.
     */
    public static Date parseDate(java.text.DateFormat format, String text) {
        if (text == null) {
            return null;
        }
        try {
            // DateFormat.parse(String) reads from the start of the text and may ignore trailing
            // characters after a valid date.
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    //-- Phone numbers

    public static String toDigits(String phone) {
        // Every character that is not an ASCII digit is removed: "(555) 123-4567" gives
        // "5551234567", and null gives "".
        return (phone == null) ? "" : phone.replaceAll("[^0-9]", "");
    }

    /**
     * US format, for example (555) 123-4567; the digits alone when that is not possible.
     */
    public static String formatPhone(String phone) {
        String digits = toDigits(phone);
        // formatNumber returns null when it cannot format the number; the bare digits are returned
        // in that case.
        String formatted = PhoneNumberUtils.formatNumber(digits, Locale.US.getCountry());
        return (formatted == null) ? digits : formatted;
    }

    //-- Views and intents

    /**
     * Every row but the last gets a divider.
     */
    @DrawableRes
    public static int getRowBackground(int count, int position) {
        // For example, with count 3, positions 0 and 1 get the divider and position 2 does not.
        // With count 0, position 0 also gets the plain background.
        return (position < count - 1) ? R.drawable.row_background_divider : R.drawable.row_background;
    }

    @DrawableRes
    public static int getListItemBackground(int count, int position) {
        return getRowBackground(count, position);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Intrinsic sizes are -1 for drawables without one, and createBitmap rejects sizes below
        // 1, so each dimension is clamped to at least 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set before drawing so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void openUrl(Activity activity, String url) {
        startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void dialPhoneNumber(Activity activity, String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call. The
        // number is not escaped before parsing.
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    /**
     * Devices without a browser or dialer do nothing.
     */
    private static void startActivity(Activity activity, Intent intent) {
        try {
            // Only ActivityNotFoundException is caught; any other exception propagates to the
            // caller.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing to open it with
        }
    }
}
