/*
 * Edits an existing address picked from the list. open passes only the address id in the intent.
 * After each account load that id is matched against the loaded addresses, and the match fills the
 * form and is sent in an UpdateAddressRequest. The screen closes itself if the id is missing, no
 * addresses load, or none carries the id.
 */
package com.teltarel.rxpharmacy.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.network.UpdateAddressRequest;
import com.teltarel.rxpharmacy.network.RequestCallbacks;
import com.teltarel.rxpharmacy.network.UserAddressRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;

import java.util.ArrayList;

public class UpdateAddressActivity extends EditAddressActivity {
    private Address address;
    private String addressId;

    /**
     * Does nothing on a null activity or address. Only the id travels in the intent, so the form
     * shows the copy from the latest load.
     */
    public static void open(Activity parentActivity, Address address) {
        if (address == null || parentActivity == null) {
            return;
        }
        Intent intent = new Intent(parentActivity, UpdateAddressActivity.class);
        intent.putExtra("rxpharmacy.address.EXTRA_ADDRESS_ID", address.getAddressId());
        parentActivity.startActivity(intent);
    }

    @Override
    protected UserAddressRequest createRequest(Context context,
                                               Account account,
                                               Address address,
                                               RequestCallbacks.ResponseListener<Void> responseListener) {
        return new UpdateAddressRequest(this, account, address, responseListener);
    }

    @Override
    protected void populateFields() {
        super.populateFields();

        // Runs after onAddressLoaded on every load result that has an account, so a reload
        // replaces anything typed with the stored values.
        if (accountData == null || address == null) {
            return;
        }

        nameField.setText(address.getAddressName());
        line1Field.setText(address.getAddressLine1());
        line2Field.setText(address.getAddressLine2());
        cityField.setText(address.getCity());
        stateField.setText(address.getState());
        zipField.setText(address.getZipCode());
    }

    @Override
    protected void onAddressLoaded() {
        super.onAddressLoaded();

        // A null result drops the previous match.
        if (accountData == null) {
            address = null;
            return;
        }

        ArrayList<Address> addresses = accountData.getAddresses();
        // A missing id or an empty address list closes the screen.
        if (TextUtils.isEmpty(addressId) || CollectionUtils.isNullOrEmpty(addresses)) {
            finish();
            return;
        }

        address = null;
        // Linear search on id; the first match wins. The loop variable shadows the field, hence
        // this.address.
        for (Address address : addresses) {
            if (addressId.equals(address.getAddressId())) {
                this.address = address;
                break;
            }
        }

        // This is the field, still null when no loaded address carries the id.
        if (address == null) {
            finish();
        }
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Null if the extra is absent; onAddressLoaded then closes the screen.
        addressId = intent.getStringExtra("rxpharmacy.address.EXTRA_ADDRESS_ID");
    }

    @Override
    protected Address getAddress() {
        // Returns the object from the loaded list, not a copy, so the base class's setters edit it
        // directly.
        return address;
    }

    @Override
    protected void trackSave(boolean finished) {
        if (finished) {
            SnowplowAnalyticsTracker.getInstance()
                    .trackActionEnd(TrackingEvent.UPDATE_ADDRESS);
        }
        else {
            SnowplowAnalyticsTracker.getInstance()
                    .trackActionStart(TrackingEvent.UPDATE_ADDRESS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SnowplowAnalyticsTracker.getInstance()
                .trackPageView(PageName.PAGE_EDIT_ADDRESS);
    }

    @Override
    protected int getSaveButtonTextRes() {
        return R.string.save_changes;
    }

    @Override
    protected int getNetworkErrorRes() {
        return R.string.update_address_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_address_title;
    }
}
