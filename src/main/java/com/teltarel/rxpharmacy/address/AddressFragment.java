/*
 * Fills the shared empty-state list screen with addresses. The base fragment hands over account
 * data, which goes to an AddressAdapter. The empty-state action opens AddAddressActivity, and the
 * remaining methods return the texts and icon for the header and empty view.
 */
package com.teltarel.rxpharmacy.address;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseEmptyStateFragment;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;

public class AddressFragment extends BaseEmptyStateFragment {
    private AddressAdapter addressAdapter;

    @Override
    protected String getSubtitleText() {
        return getString(R.string.your_addresses_screen_title);
    }

    @Override
    protected Class<?> getTargetActivity() {
        return AddAddressActivity.class;
    }

    @Override
    protected void onDataLoaded(AccountLoadResult data) {
        // If createAdapter has not run yet or the result is null, the update is dropped and the
        // list keeps its previous rows.
        if (data == null || addressAdapter == null) {
            return;
        }

        addressAdapter.setAddresses(data.getAddresses());
    }

    /**
     * Page view is tracked on each call to onResume, not only the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        SnowplowAnalyticsTracker.getInstance()
                .trackPageView(PageName.PAGE_ADDRESSES);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is stored as well as returned, so onDataLoaded can push addresses into it
        // later.
        addressAdapter = new AddressAdapter();
        return addressAdapter;
    }

    @Override
    protected int getHeaderTitleRes() {
        return R.string.empty_address_header;
    }

    @Override
    protected int getEmptyTitleRes() {
        // The empty-state title uses the guest-state string, while the message below it uses the
        // empty-address string.
        return R.string.guest_state_address_message;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.empty_address_message;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_store_black;
    }

    @Override
    protected int getActionTextRes() {
        return R.string.empty_address_button_label;
    }
}
