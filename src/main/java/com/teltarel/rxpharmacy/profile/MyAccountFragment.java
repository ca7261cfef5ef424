/*
 * Shows the account's patient profiles through an empty-state fragment, with AddProfileActivity as
 * the action target when there are none. A ProfileHolder created in onAttach holds both the
 * adapter and the profile list. createAdapter hands out that adapter, and onDataLoaded refreshes
 * both from an AccountLoadResult. onAttach must run before either of them, because adapterHolder
 * is null until then.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.model.ProfileHolder;
import com.teltarel.rxpharmacy.common.BaseEmptyStateFragment;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

public class MyAccountFragment extends BaseEmptyStateFragment {

    /**
     * Pairs the list adapter with the profile list it shows, so both can be replaced together.
     */
    private ProfileHolder adapterHolder;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return adapterHolder.adapter;
    }

    @Override
    protected int getHeaderTitleRes() {
        return R.string.my_account_empty_state_title;
    }

    @Override
    protected String getSubtitleText() {
        return getString(R.string.my_profiles);
    }

    @Override
    protected int getEmptyTitleRes() {
        return R.string.my_account_guest_state_message;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.my_account_empty_state_subtitle;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_group_black;
    }

    @Override
    protected int getActionTextRes() {
        return R.string.my_account_empty_state_add_button_text;
    }

    /**
     * The empty-state action button opens the add-profile screen.
     */
    @Override
    protected Class<?> getTargetActivity() {
        return AddProfileActivity.class;
    }


    @Override
    protected void onDataLoaded(AccountLoadResult result) {
        // Each load replaces the stored list and the adapter's list with the result's profiles
        // rather than merging into the existing ones.
        adapterHolder.profiles = result.getPatientProfiles();
        adapterHolder.adapter.setProfiles(result.getPatientProfiles());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new holder is made on each attach, so profiles from an earlier attachment are not
        // kept.
        adapterHolder = new ProfileHolder();
    }

    @Override
    public void onResume() {
        super.onResume();

        SnowplowAnalyticsTracker snowplowAnalyticsTracker = SnowplowAnalyticsTracker.getInstance();
        snowplowAnalyticsTracker.trackPageView(TrackingEvents.PageName.PAGE_PROFILES);
    }

}
