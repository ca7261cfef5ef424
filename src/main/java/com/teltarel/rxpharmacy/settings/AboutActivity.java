/*
 * Shows the About screen: a credits button tinted with the product color when one is set, version
 * and build labels filled from fixed values, and a hidden server-environment label. The button
 * opens the credits screen, and each resume records an About page view.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

public class AboutActivity extends BaseToolbarActivity {

    private View creditsButton;

    /**
     * Leaves the button's layout color in place when no primary color is configured, and requires
     * creditsButton to be assigned before it runs.
     */
    private void applyThemeColor() {
        final Integer productColor = ThemeColors.getInstance().getPrimaryColor();
        if (productColor == null) {
            return;
        }

        this.creditsButton.setBackgroundColor(productColor);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.about_title);

        // Looked up before applyThemeColor is called, because that method dereferences this field.
        this.creditsButton = findViewById(R.id.credits_button);
        TextView versionName = findViewById(R.id.version_name);
        TextView versionCode = findViewById(R.id.version_code);
        TextView serverEnvironment = findViewById(R.id.server_environment);

        applyThemeColor();
        versionName.setText(getResources().getString(R.string.version_name_label, "3.9.0"));
        versionCode.setText(getResources().getString(R.string.build_number_label, Integer.valueOf(20201215)));
        // The environment label is always hidden on this screen.
        serverEnvironment.setVisibility(View.GONE);
        this.creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(AboutActivity.this, CreditsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the credits screen records another About page
        // view.
        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_ABOUT);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_about;
    }
}
