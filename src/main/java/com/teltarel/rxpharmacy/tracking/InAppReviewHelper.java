package com.teltarel.rxpharmacy.tracking;

import android.app.Activity;

import com.teltarel.rxpharmacy.common.AppPreferences;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class InAppReviewHelper
{
    public interface ReviewCallback
    {
        void onComplete();
    }

    /**
     * The callback is invoked exactly once on every path, including a null activity, so callers
     * can always continue.
     */
    public static void requestReview(Activity activity, ReviewCallback callback)
    {
        if (activity == null)
        {
            if (callback != null)
                callback.onComplete();
            return;
        }

        long lastReviewTimestamp = AppPreferences.getLastAppReviewTimestamp(activity);
        // A negative stored timestamp means no prior value; the first call only starts the 90-day
        // clock and never shows the review flow.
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
            // The timestamp is saved before the flow starts, so a failed or dismissed flow still
            // waits another 90 days.
            AppPreferences.setAppReviewTimestampNow(activity);
            launchReviewFlow(activity, callback);
        }
    }

    private static void launchReviewFlow(Activity activity, ReviewCallback callback)
    {
        c.c.a.d.a.b.b_2 reviewManager = ((c.c.a.d.a.b.c_2) null).a(activity);
        Task<c.c.a.d.a.b.a_2> request = reviewManager.b();
        request.addOnCompleteListener(new OnCompleteListener<c.c.a.d.a.b.a_2>()
        {
            @Override
            public void onComplete(Task<c.c.a.d.a.b.a_2> task)
            {
                // When the request task does not succeed, the callback still fires so the caller
                // is never left waiting.
                if (task.g())
                {
                    // We can get the ReviewInfo object
                    c.c.a.d.a.b.a_2 reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.a(activity, reviewInfo);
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
