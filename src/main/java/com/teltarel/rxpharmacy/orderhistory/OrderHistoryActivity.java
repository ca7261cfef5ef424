/*
 * Hosts the order history list screen. The base toolbar activity inflates the layout resource
 * returned here, and onCreate then sets the screen title.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

public class OrderHistoryActivity extends BaseToolbarActivity {
    @Override
    protected int getLayoutResource() {
        return R.layout.activity_order_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.order_history_title);
    }
}
