/*
 * Shows the health news screen: it supplies its layout through getLayoutResource and sets the
 * action bar title after the parent onCreate has run.
 */
package com.teltarel.rxpharmacy.news;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

public class NewsActivity extends BaseToolbarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Call parent implementation first
		super.onCreate(savedInstanceState);

		// Set the action bar title
		setActionBarTitle(R.string.health_news_title);

	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_news;
	}

}
