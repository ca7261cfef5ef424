/*
 * Hosts the order details screen. The base toolbar activity inflates the layout returned here, and
 * onCreate sets the title from a string resource after the base setup runs.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

public class OrderHistoryDetailsActivity extends BaseToolbarActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_order_history_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.order_details_title));
    }
}
