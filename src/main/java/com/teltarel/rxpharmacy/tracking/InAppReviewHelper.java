/*
 * Limits the Play in-app review prompt to once per 90-day window, keeping the last prompt time in
 * AppPreferences. requestReview reads that timestamp to decide whether to call launchReviewFlow.
 * launchReviewFlow requests a ReviewInfo and then launches the flow, both asynchronously. Each
 * branch ends by invoking the optional callback, so callers can carry on after either a prompt or
 * a skip.
 */
package com.teltarel.rxpharmacy.tracking;

import android.app.Activity;

import com.teltarel.rxpharmacy.common.AppPreferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewHelper
{
    public interface ReviewCallback
    {
        void onComplete();
    }

    public static void requestReview(Activity activity, ReviewCallback callback)
    {
        if (activity == null)
        {
            if (callback != null)
                callback.onComplete();
            return;
        }

        long lastReviewTimestamp = AppPreferences.getLastAppReviewTimestamp(activity);
        // A negative stored value means no timestamp exists. The first call only starts the clock
        // and shows nothing, so the earliest prompt comes about 90 days later.
        if (lastReviewTimestamp < 0)
        {
            //-- No prior timestamp - set it to now
            AppPreferences.setAppReviewTimestampNow(activity);
            if (callback != null)
                callback.onComplete();
        }
        else if (lastReviewTimestamp > System.currentTimeMillis() - 7776000000L)
        {
            //-- Already asked within the last 90 days
            if (callback != null)
                callback.onComplete();
        }
        else
        {
            // The timestamp is saved before launching, so a failed request still counts as a
            // prompt and restarts the 90-day wait.
            AppPreferences.setAppReviewTimestampNow(activity);
            launchReviewFlow(activity, callback);
        }
    }

    private static void launchReviewFlow(Activity activity, ReviewCallback callback)
    {
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
        {
            @Override
            public void onComplete(Task<ReviewInfo> task)
            {
                if (task.isSuccessful())
                {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The callback waits until the launched flow completes, not just until the
                    // ReviewInfo request succeeds.
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            if (callback != null)
                                callback.onComplete();
                        }
                    });
                }
                else
                {
                    if (callback != null)
                        callback.onComplete();
                }
            }
        });
    }
}
