package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.medicap.R;

/**
 * Asks the user to rate the app. Accepting opens the app's store page.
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
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.review_prompt_title)
                .setMessage(R.string.review_prompt_message)
                .setPositiveButton(R.string.review_prompt_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CollectionUtils.openUrl(activity, "market://details?id=" + activity.getPackageName());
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
