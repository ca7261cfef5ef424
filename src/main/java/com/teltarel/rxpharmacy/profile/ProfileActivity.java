/*
 * Hosts the account layout under a toolbar that shows the account title, and its back-arrow
 * navigation button closes the activity.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

public class ProfileActivity extends BaseToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarTitle(R.string.my_account_title);
		toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_profile;
	}
}
