/*
 * Specialises the shared address form for creating a new address. It supplies a fresh Address tied
 * to the signed-in account and sends it through an AddressIdRequest. It also picks the
 * add-specific texts and tracking event. EditAddressActivity drives loading, validation and saving
 * and calls these hooks.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.network.AddressIdRequest;
import com.teltarel.rxpharmacy.network.RequestCallbacks;
import com.teltarel.rxpharmacy.network.UserAddressRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;

public class AddAddressActivity extends EditAddressActivity
{
    @Override
    protected UserAddressRequest createRequest(Context context,
                                               Account account,
                                               Address address,
                                               RequestCallbacks.ResponseListener<Void> responseListener) {
        // The context argument is unused; the activity itself is passed to the request.
        return new AddressIdRequest(this, account, address, responseListener);
    }

    @Override
    protected Address getAddress() {
        // Returns null until the loader has delivered data with an account, and the base save then
        // stops without a message. Each call builds a new Address holding only the account id,
        // which the base class fills from the form.
        if (accountData == null) {
            return null;
        }

        Account account = accountData.getAccount();
        if (account == null) {
            return null;
        }

        return new Address(account.getAccountId());
    }

    @Override
    protected void trackSave(boolean finished) {
        // The base class passes false when the request fails and true when it succeeds, so a
        // failure is recorded as an action start and a success as its end.
        if (finished) {
            SnowplowAnalyticsTracker.getInstance()
                    .trackActionEnd(TrackingEvent.ADD_ADDRESS);
        }
        else {
            SnowplowAnalyticsTracker.getInstance()
                    .trackActionStart(TrackingEvent.ADD_ADDRESS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SnowplowAnalyticsTracker.getInstance()
                .trackPageView(PageName.PAGE_ADD_ADDRESS);
    }

    @Override
    protected int getSaveButtonTextRes() {
        return R.string.add_address;
    }

    @Override
    protected int getNetworkErrorRes() {
        return R.string.add_address_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_address_title;
    }
}
