package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.view.View;

import androidx.annotation.StringRes;

import com.teltarel.medicap.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars for messages, errors and progress. Nothing is shown for a missing or finishing
 * activity or a missing anchor view, and null is returned then.
 */
public class SnackbarUtils {

    /**
     * The snackbar manager holds a snackbar that waits behind another only weakly, so the last one
     * made is kept here; otherwise a garbage collection drops it before it is shown.
     */
    private static Snackbar last;

    private SnackbarUtils() {}

    private static Snackbar make(Activity activity, View anchor, @StringRes int messageRes, int duration) {
        // Every show method relies on this returning null when nothing can be shown, and passes
        // the null back to its caller.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        if (anchor == null) {
            // Without an anchor, the activity's content view is used so the snackbar still has a
            // parent to attach to.
            anchor = activity.findViewById(android.R.id.content);
        }
        if (anchor == null) {
            return null;
        }
        // Only the newest snackbar is held; making another one releases the previous reference.
        last = Snackbar.make(anchor, messageRes, duration);
        return last;
    }

    public static Snackbar showMessage(Activity activity, View anchor, @StringRes int messageRes) {
        Snackbar snackbar = make(activity, anchor, messageRes, Snackbar.LENGTH_LONG);
        if (snackbar != null) {
            snackbar.show();
        }
        return snackbar;
    }

    public static Snackbar showMessage(Activity activity, @StringRes int messageRes) {
        return showMessage(activity, null, messageRes);
    }

    public static Snackbar show(Activity activity, View anchor, @StringRes int messageRes) {
        return showMessage(activity, anchor, messageRes);
    }

    public static Snackbar showSnackbar(Activity activity, View anchor, @StringRes int messageRes) {
        return showMessage(activity, anchor, messageRes);
    }

    /**
     * The message stays until the action is tapped or the snackbar is swiped away.
     */
    public static Snackbar showMessageWithAction(Activity activity, View anchor, @StringRes int messageRes,
                                                 View.OnClickListener listener) {
        Snackbar snackbar = make(activity, anchor, messageRes, Snackbar.LENGTH_INDEFINITE);
        if (snackbar != null) {
            // The action label is the platform's "OK" string.
            snackbar.setAction(android.R.string.ok, listener);
            snackbar.show();
        }
        return snackbar;
    }

    /**
     * Errors show on the error colour.
     */
    public static Snackbar showError(Activity activity, View anchor, @StringRes int messageRes) {
        Snackbar snackbar = make(activity, anchor, messageRes, Snackbar.LENGTH_LONG);
        if (snackbar != null) {
            // The colour is set on the snackbar's view before show so it never appears in the
            // default colour.
            snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.snackbar_error));
            snackbar.show();
        }
        return snackbar;
    }

    public static Snackbar showError(Activity activity, @StringRes int messageRes) {
        return showError(activity, null, messageRes);
    }

    public static Snackbar showErrorSnackbar(Activity activity, View anchor, @StringRes int messageRes) {
        return showError(activity, anchor, messageRes);
    }

    /**
     * Shows the progress snackbar until it is hidden, reusing one already showing. Returns the
     * snackbar to pass back in, or null once hidden.
     */
    public static Snackbar updateProgressSnackbar(Activity activity, View anchor, @StringRes int messageRes,
                                                  Snackbar snackbar, boolean show) {
        // Hiding returns null so the caller's stored snackbar is cleared and the next show makes a
        // new one.
        if (!show) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            return null;
        }

        // An existing progress snackbar is reused, so its message stays as it was even if
        // messageRes differs.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            return snackbar;
        }

        // A snackbar that was dismissed, e.g. swiped away, is replaced by a new one.
        snackbar = make(activity, anchor, messageRes, Snackbar.LENGTH_INDEFINITE);
        if (snackbar != null) {
            snackbar.show();
        }
        return snackbar;
    }

    public static Snackbar showLoading(Activity activity, View anchor, @StringRes int messageRes,
                                       Snackbar snackbar, boolean show) {
        return updateProgressSnackbar(activity, anchor, messageRes, snackbar, show);
    }

    public static Snackbar toggleProgress(Activity activity, View anchor, @StringRes int messageRes,
                                          Snackbar snackbar, boolean show) {
        return updateProgressSnackbar(activity, anchor, messageRes, snackbar, show);
    }
}
