/*
 * Keeps app-review and review-prompt state in one private SharedPreferences file, using static
 * helpers that each fetch that file from the given Context. When the Context is null, readers
 * return a default (-1, false, or true for prompt visibility) and writers return without writing.
 * The home and reminders prompts share one code path; a boolean picks between two key pairs, a
 * hide flag and a last-shown timestamp. A prompt shows only below Android Q, when it is not hidden
 * and was not shown in the last 30 days. Writes use apply(), which updates memory at once and
 * writes to disk later.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private static final String APP_SETTINGS_PREFS = "PocketRxAppSettings";
    private static final String LAST_APP_REVIEW_TIMESTAMP = "LastAppReviewTimestamp";
    private static final String HAS_PROVIDED_PHARMACY_CANCELED_FEEDBACK =
            "HasUserProvidedPharmacyCancelledFeedback";

    /**
     * These string values are the keys already stored on devices. Changing one loses the saved
     * state, whatever the constant is named.
     */
    private static final String SHOULD_SHOW_HOME_REVIEW_PROMPT = "ShouldShowHomeEncryptDialog";
    private static final String SHOULD_SHOW_REMINDERS_REVIEW_PROMPT = "ShouldShowRemindersEncryptDialog";

    private static final String LAST_HOME_REVIEW_PROMPT_TIMESTAMP = "LastHomeEncryptShownTimestamp";
    private static final String LAST_REMINDERS_REVIEW_PROMPT_TIMESTAMP = "LastRemindersEncryptShownTimestamp";

    /**
     * Returns null for a null Context, so every caller checks for null before use.
     */
    private static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(APP_SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Get the last time that the app review dialog was triggered.
     */
    public static long getLastAppReviewTimestamp(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return -1;
        }

        // -1 means no review time was ever stored.
        return preferences.getLong(LAST_APP_REVIEW_TIMESTAMP, -1);
    }

    /**
     * Update the last-reviewed timestamp to the current time.
     */
    public static void setAppReviewTimestampNow(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        preferences.edit().putLong(LAST_APP_REVIEW_TIMESTAMP, timestamp).apply();
    }

    /**
     * Move the last review timestamp 120 days into the past.
     */
    public static void expireAppReviewTimestamp(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return;
        }

        // 4 months ago.
        long timestamp = System.currentTimeMillis() - 120L * 24 * 60 * 60 * 1000;
        // The 120L above keeps the product in long, since 120 days is 10,368,000,000 ms, past the
        // int maximum of about 2.1 billion.
        preferences.edit()
                .putLong(LAST_APP_REVIEW_TIMESTAMP, timestamp)
                .apply();
    }

    /**
     * Defaults to false. Nothing in this class sets the flag back to false once
     * setFeedbackProvided has stored true.
     */
    public static boolean hasFeedbackBeenProvided(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return false;
        }

        return preferences.getBoolean(HAS_PROVIDED_PHARMACY_CANCELED_FEEDBACK, false);
    }

    public static void setFeedbackProvided(Context context) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return;
        }

        preferences.edit().putBoolean(HAS_PROVIDED_PHARMACY_CANCELED_FEEDBACK, true).apply();
    }

    public static boolean shouldShowHomeReviewPrompt(Context context) {
        return shouldShowReviewPrompt(context, true);
    }

    public static boolean shouldShowRemindersReviewPrompt(Context context) {
        return shouldShowReviewPrompt(context, false);
    }

    /**
     * A negative timestamp, including the -1 default, counts as never shown. The check is strict:
     * a prompt shown exactly 30 days (2,592,000,000 ms) ago is not within the window.
     */
    private static boolean isWithinThirtyDays(long timestamp) {
        if (timestamp < 0) {
            return false;
        }

        long thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
        return timestamp > thirtyDaysAgo;
    }

    /**
     * Android Q and later never show the prompt. Without preferences the answer is true. Otherwise
     * the prompt shows unless it was hidden or shown within the last 30 days.
     */
    private static boolean shouldShowReviewPrompt(Context context, boolean home) {
        if (BuildUtils.isAndroidQOrLater()) {
            return false;
        }

        SharedPreferences preferences = getPreferences(context);

        // Unlike the other readers, a missing preferences file means show.
        if (preferences == null) {
            return true;
        }

        final String preferenceKey = home
                ? SHOULD_SHOW_HOME_REVIEW_PROMPT
                : SHOULD_SHOW_REMINDERS_REVIEW_PROMPT;

        // Defaults to true, so a prompt that was never hidden passes this check.
        boolean shouldShow = preferences.getBoolean(preferenceKey, true);

        if (!shouldShow) {
            return false;
        }

        final String shownTimestampKey = home
                ? LAST_HOME_REVIEW_PROMPT_TIMESTAMP
                : LAST_REMINDERS_REVIEW_PROMPT_TIMESTAMP;

        // Example: last shown 10 days ago gives within = true, so the result is false; shown 40
        // days ago, or never, gives true.
        return !isWithinThirtyDays(preferences.getLong(shownTimestampKey, -1));
    }

    /**
     * Indicate that the user declined the home screen review prompt, so that
     * prompt will not be shown again.
     */
    public static void hideHomeReviewPrompt(Context context) {
        setReviewPromptHidden(context, true);
    }

    /**
     * Stores the current time, which starts the 30-day window during which
     * shouldShowHomeReviewPrompt returns false.
     */
    public static void markHomeReviewPromptShown(Context context) {
        setReviewPromptShownTimestamp(context, true);
    }

    /**
     * Indicate that the user declined the reminder list review prompt, so that
     * prompt will not be shown again.
     */
    public static void hideRemindersReviewPrompt(Context context) {
        setReviewPromptHidden(context, false);
    }

    public static void markRemindersReviewPromptShown(Context context) {
        setReviewPromptShownTimestamp(context, false);
    }

    /**
     * Only writes false. No method here clears this flag, so a hidden prompt stays hidden.
     */
    private static void setReviewPromptHidden(Context context, boolean home) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return;
        }

        final String preferenceKey = home
                ? SHOULD_SHOW_HOME_REVIEW_PROMPT
                : SHOULD_SHOW_REMINDERS_REVIEW_PROMPT;

        preferences
                .edit()
                .putBoolean(preferenceKey, false)
                .apply();
    }

    private static void setReviewPromptShownTimestamp(Context context, boolean home) {
        SharedPreferences preferences = getPreferences(context);

        if (preferences == null) {
            return;
        }

        final String preferenceKey = home
                ? LAST_HOME_REVIEW_PROMPT_TIMESTAMP
                : LAST_REMINDERS_REVIEW_PROMPT_TIMESTAMP;

        long timestamp = System.currentTimeMillis();
        preferences.edit().putLong(preferenceKey, timestamp).apply();
    }
}
