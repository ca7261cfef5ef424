/*
 * Lists every location of the stored pharmacy in a RecyclerView. onCreate builds an adapter over
 * the locations field and starts loader 0. onLoadFinished rebuilds that list with the default
 * location first and the rest after it, then notifies the adapter. Each row is filled by the
 * static bindLocation, which the My Pharmacy tab also calls for its single location view.
 */
package com.teltarel.rxpharmacy.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Hours;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationList;
import com.teltarel.rxpharmacy.db.loader.LocationListLoader;

import java.util.ArrayList;

/**
 * Lists the locations of the stored pharmacy with address, phone and hours; the default location
 * comes first. Tapping a phone number dials it.
 */
public class LocationActivity extends BaseToolbarActivity {

    /**
     * The adapter reads this list by position. Each load refills the same instance in place rather
     * than replacing it, so the adapter never needs a new reference.
     */
    private final ArrayList<Location> locations = new ArrayList<>();

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Fills a location_item view; also used by the My Pharmacy tab.
     */
    public static void bindLocation(final Activity activity, View row, Location location) {
        // The row must contain all four location_item ids, whether it is a list row or the tab's
        // own view.
        TextView nameView = row.findViewById(R.id.location_name);
        TextView addressView = row.findViewById(R.id.location_address);
        TextView phoneView = row.findViewById(R.id.location_phone);
        TextView hoursView = row.findViewById(R.id.location_hours);

        String address = location.getAddressLine1();
        if (!TextUtils.isEmpty(location.getAddressLine2())) {
            address += "\n" + location.getAddressLine2();
        }
        address += "\n" + activity.getString(R.string.city_state_zip, location.getCity(), location.getState(), location.getPostalCode());

        StringBuilder hours = new StringBuilder();
        if (location.getHours() != null) {
            for (Hours day : location.getHours()) {
                // The newline goes only between entries, so the text never ends in one. Two days
                // give "<day>  <hours>\n<day>  <hours>", with two spaces after each day name.
                if (hours.length() > 0) {
                    hours.append('\n');
                }
                hours.append(day.getDayName()).append("  ").append(day.getHoursText(activity));
            }
        }

        final String phone = location.getPhoneNumber();
        nameView.setText(location.getName());
        addressView.setText(address);
        phoneView.setText(phone);
        // An empty or null phone hides the view. The dial listener is still attached, but a gone
        // view receives no taps.
        phoneView.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectionUtils.dialPhoneNumber(activity, phone);
            }
        });
        hoursView.setText(hours);
        // A null or empty hours list leaves the builder empty, and the view is hidden.
        hoursView.setVisibility(hours.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.locations_title);
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item, parent, false);
                // An empty subclass is needed because RecyclerView.ViewHolder is abstract; all
                // binding happens in onBindViewHolder.
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                bindLocation(LocationActivity.this, holder.itemView, locations.get(position));
            }

            @Override
            public int getItemCount() {
                return locations.size();
            }
        };

        RecyclerView list = findViewById(R.id.location_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<LocationList>() {
            @NonNull
            @Override
            public Loader<LocationList> onCreateLoader(int id, @Nullable Bundle args) {
                // appContext comes from BaseToolbarActivity, so the loader holds no reference to
                // this activity.
                return new LocationListLoader(appContext);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<LocationList> loader, LocationList data) {
                // Cleared first so that a reload replaces the rows instead of adding to them; a
                // null result leaves the list empty.
                locations.clear();
                Location defaultLocation = data == null ? null : data.getDefaultLocation();
                if (defaultLocation != null) {
                    locations.add(defaultLocation);
                }

                if (data != null && data.getLocations() != null) {
                    for (Location location : data.getLocations()) {
                        // Skips any entry whose id matches the default so the default is not
                        // listed twice. Example: locations A, B, C with default B give the rows B,
                        // A, C.
                        if (defaultLocation == null || !location.getLocationId().equals(defaultLocation.getLocationId())) {
                            locations.add(location);
                        }
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(@NonNull Loader<LocationList> loader) {
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_location;
    }
}
