/*
 * Shows the static credits layout under a Credits toolbar title and records a credits page view on
 * each resume.
 */
package com.teltarel.rxpharmacy.settings;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

public class CreditsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.credits);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracked in onResume rather than onCreate, so every return to this screen is counted.
        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_CREDITS);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_credits;
    }
}
