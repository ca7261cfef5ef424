/*
 * Builds the More tab by inflating its layout and wiring each row id to an activity class. A tap
 * starts that activity with a plain intent and no extras.
 */
package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

/**
 * The More tab: one row per screen that the other tabs do not lead to.
 */
public class MoreFragment extends Fragment {

    /**
     * The listener reads getActivity at tap time rather than capturing it, so a tap after the
     * fragment detaches does nothing. target is final so the anonymous listener can use it.
     */
    private void bindRow(View root, int rowId, final Class<?> target) {
        root.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.startActivity(new Intent(activity, target));
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        // Each row id must exist in fragment_more; if findViewById returns null,
        // setOnClickListener throws and the tab fails to build.
        bindRow(view, R.id.more_profiles_row, ProfileActivity.class);
        bindRow(view, R.id.more_medications_row, MedicationActivity.class);
        bindRow(view, R.id.more_addresses_row, AddressActivity.class);
        bindRow(view, R.id.more_order_history_row, OrderHistoryActivity.class);
        bindRow(view, R.id.more_news_row, NewsActivity.class);
        bindRow(view, R.id.more_locations_row, LocationActivity.class);
        bindRow(view, R.id.more_settings_row, SettingsActivity.class);
        bindRow(view, R.id.more_faq_row, FAQActivity.class);

        return view;
    }
}
