package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.tracking.InAppReviewHelper;

/**
 * Asks the user to rate the app. Accepting starts the in-app review at once.
 */
public class ReviewPromptDialog {

    public interface ReviewPromptListener {
        void onAccepted();

        void onDeclined();
    }

    private ReviewPromptDialog() {}

    /**
     * Returns null for a missing or finishing activity.
     */
    public static AlertDialog create(final Activity activity, final ReviewPromptListener listener) {
        // A dialog for a finishing activity could not be shown, so none is built.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // This only builds the dialog; the caller must show it.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.review_prompt_title)
                .setMessage(R.string.review_prompt_message)
                .setPositiveButton(R.string.review_prompt_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user asked for it, so the 90-day wait of the in-app review does not apply.
                        AppPreferences.expireAppReviewTimestamp(activity);
                        // The timestamp is expired before the request, so this very request is not
                        // held back by the wait.
                        InAppReviewHelper.requestReview(activity, null);
                        // The listener must not be null; it is called without a check once the
                        // review has been requested.
                        listener.onAccepted();
                    }
                })
                .setNegativeButton(R.string.review_prompt_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeclined();
                    }
                })
                .create();
    }
}
