/*
 * Shows the account's pharmacy name and its default location on a tab. onViewCreated starts loader
 * 0 with an RxDataLoader, and each finished load goes to showPharmacy. showPharmacy fills the
 * name, then either binds the location row through LocationActivity.bindLocation or hides it, and
 * finally tells a LandingListener host to show its content. The views are looked up in
 * onCreateView, which runs before onViewCreated, so they exist before any load can be delivered.
 */
package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.location.LocationActivity;

/**
 * The My Pharmacy tab: the stored pharmacy with its default location, phone and hours. Once the
 * pharmacy is shown the landing screen is told to drop its spinner.
 */
public class MyPharmacyFragment extends Fragment {

    /**
     * Set in onCreateView and rewritten on each finished load.
     */
    private TextView pharmacyNameView;
    private View locationView;

    /**
     * Returns without touching any view when the fragment is detached or the result has no
     * pharmacy, so in those cases the host is not told to show its content.
     */
    private void showPharmacy(AccountLoadResult data) {
        Activity activity = getActivity();
        PharmacyInfo pharmacyInfo = data == null ? null : data.getPharmacyInfo();
        if (activity == null || pharmacyInfo == null) {
            return;
        }

        pharmacyNameView.setText(pharmacyInfo.getName());

        Location location = data.getLocation();
        // A missing location hides only this row; the pharmacy name above is still shown.
        locationView.setVisibility(location == null ? View.GONE : View.VISIBLE);
        if (location != null) {
            // The row uses the location_item ids, so the binder that fills the locations list also
            // fills it.
            LocationActivity.bindLocation(activity, locationView, location);
        }

        // Only a host that implements LandingListener is told; any other host is left alone.
        if (activity instanceof LandingListener) {
            ((LandingListener) activity).showContent();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_pharmacy, container, false);

        pharmacyNameView = view.findViewById(R.id.pharmacy_name);
        locationView = view.findViewById(R.id.location);

        view.findViewById(R.id.locations_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.startActivity(new Intent(activity, LocationActivity.class));
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // LoaderManager keeps loader 0 across configuration changes and delivers its last result
        // to the new callbacks, so a recreated view is filled without a second load.
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @NonNull
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, @Nullable Bundle args) {
                // The application context keeps the loader, which can outlive this fragment, from
                // holding the activity.
                return new RxDataLoader(requireContext().getApplicationContext());
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AccountLoadResult> loader, AccountLoadResult data) {
                showPharmacy(data);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AccountLoadResult> loader) {
            }
        });
    }
}
