/*
 * Shows one FAQ answer whose title, description and tracking type arrive as intent extras from the
 * FAQ list. onCreate reads the extras before binding the title and text, and onResume maps the
 * type to a page name for the analytics tracker.
 */
package com.teltarel.rxpharmacy.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

/**
 * Activity to display an FAQ detail.
 *
 */
public class FAQDetailActivity extends BaseToolbarActivity {

	/** The title resource to display. */
	private int titleRes;

	/** The description resource to display. */
	private int descriptionRes;

	/** The type of faq to display */
	private int faqType;

	/** The faq text view to display the description */
	private TextView descriptionView;

	/**
	 * Each missing extra falls back to -1. When there is no intent at all, the fields keep their
	 * default of 0.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		if ( intent == null ) {
			return;
		}

		titleRes = intent.getIntExtra( "FAQ_TITLE", -1 );

		descriptionRes = intent.getIntExtra( "FAQ_DESCRIPTION", -1 );

		faqType = intent.getIntExtra( "EXTRA_FAQ_TYPE", -1 );
	}

	/**
	 * Types 0 to 5 follow FaqItem positions; any other value, including the -1 fallback, gives
	 * null.
	 */
	private TrackingEvents.PageName faqTrackingPage() {
		switch ( faqType ) {
			case 0:
				return TrackingEvents.PageName.PAGE_FAQ_SETUP_ACCOUNT;
			case 1:
				return TrackingEvents.PageName.PAGE_FAQ_ADD_PROFILES;
			case 2:
				return TrackingEvents.PageName.PAGE_FAQ_ADD_MEDICATIONS;
			case 3:
				return TrackingEvents.PageName.PAGE_FAQ_RESET_PASSWORD;
			case 4:
				return TrackingEvents.PageName.PAGE_FAQ_DELETE_MEDICATIONS;
			case 5:
				return TrackingEvents.PageName.PAGE_FAQ_DELETE_PROFILES;
			default:
				return null;
		}
	}

	private void bindDescription() {
		setActionBarTitle( titleRes );

		descriptionView = findViewById( R.id.faq_description_text_view );
		descriptionView.setText( descriptionRes );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		toolbar.setNavigationIcon( R.drawable.vector_icon_back_arrow_white );

		toolbar.setNavigationOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		} );

		// The extras must be read first, since bindDescription uses the resource ids they set.
		readIntentExtras();

		bindDescription();
	}

	/**
	 * Tracks on every resume, not just the first display, and skips tracking when the type matched
	 * no page.
	 */
	@Override protected void onResume() {
		super.onResume();
		TrackingEvents.PageName page = faqTrackingPage();
		if ( page != null ) {
			SnowplowAnalyticsTracker.getInstance().trackPageView( page );
		}
	}

	@Override protected int getLayoutResource() {
		return R.layout.activity_faq_details;
	}
}
