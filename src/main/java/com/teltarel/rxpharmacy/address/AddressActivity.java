/*
 * Hosts the address list screen; the layout supplies the content and this class only sets the
 * toolbar title.
 */
package com.teltarel.rxpharmacy.address;

import android.os.Bundle;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

public class AddressActivity extends BaseToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.addresses_title);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_address;
    }
}
