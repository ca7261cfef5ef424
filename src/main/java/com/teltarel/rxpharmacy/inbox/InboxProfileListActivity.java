package com.teltarel.rxpharmacy.inbox;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

/**
 * Hosts the profile list from which the user picks whose inbox to open.
 */
public class InboxProfileListActivity extends BaseToolbarActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_inbox_profile_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, so the base activity has set up its layout before the title is
        // applied.
        setActionBarTitle(R.string.inbox_profile_list_title);
    }
}
