package com.teltarel.rxpharmacy.survey;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.ContentNavTo;

/**
 * Shows a survey or content message opened from a push or a link: its title, summary and the
 * message for the account. A link, when there is one, opens in the browser.
 */
public class SurveyActivity extends BaseToolbarActivity {

    private ContentNavTo content;

    /**
     * A null or empty text hides the view instead of leaving a blank line.
     */
    private void showText(int viewId, String text) {
        TextView view = findViewById(viewId);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to show without the content the intent carries.
        content = ContentNavTo.fromIntent(getIntent());
        // Returning right away keeps the rest of onCreate from running without content.
        if (content == null) {
            finish();
            return;
        }

        setActionBarTitle(R.string.survey_title);

        showText(R.id.survey_title, content.getTitle());
        showText(R.id.survey_summary, content.getSummary());
        showText(R.id.survey_message, content.getAccountMessage());

        View linkButton = findViewById(R.id.open_link_button);
        // The button only shows with a link, so its click always has one to open.
        linkButton.setVisibility(TextUtils.isEmpty(content.getLink()) ? View.GONE : View.VISIBLE);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectionUtils.openUrl(SurveyActivity.this, content.getLink());
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_survey;
    }
}
