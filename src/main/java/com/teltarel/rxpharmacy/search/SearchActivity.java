/*
 * Search screen where the user types a query, gets matching pharmacy locations from the network
 * and picks one. searchPharmacies switches the screen to its loading state and sends a
 * LocationsRequest through the shared RxRequestQueue. Its response listener loads the results into
 * PharmacyResultsAdapter and calls updateEmptyState to show either the list or a message. On
 * creation, a loader reads the stored account data and closes the activity if a pharmacy id is
 * already saved. The keyboard is hidden when a search starts and whenever the list is touched.
 */
package com.teltarel.rxpharmacy.search;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.PharmacyLocation;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.LocationsRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.events.PharmacySearchContext;

import java.util.ArrayList;

/**
 * An activity class for searching pharmacy locations and selecting a pharmacy.
 */
public class SearchActivity extends AppCompatActivity
{
    private RecyclerView locationList;
    private TextView emptyStateView;
    private View loadingSpinner;
    private View logoView;
    private View greetingLabel;
    private View resultsTitle;
    private EditText searchInput;
    private View searchButton;
    /**
     * updateEmptyState reads this adapter's count, so setItems must run before it for the shown
     * state to match the new results.
     */
    private PharmacyResultsAdapter resultsAdapter;



    /**
     * Hides the keyboard and executes the logic necessary to query for pharmacies
     * using the search text supplied by the user.
     */
    private void searchPharmacies()
    {
        // Every path below hides the spinner again, whether the input is empty, the request fails
        // or it succeeds.
        this.emptyStateView.setVisibility(View.GONE);
        this.loadingSpinner.setVisibility(View.VISIBLE);
        this.locationList.setVisibility(View.GONE);

        KeyboardUtils.hideKeyboard(this, this.searchInput);

        final String searchText = this.searchInput.getText().toString();
        // Empty input clears earlier results without any network call and shows the no-results
        // message. TextUtils.isEmpty is false for whitespace, so input of only spaces is still
        // sent.
        if (TextUtils.isEmpty(searchText))
        {
            this.loadingSpinner.setVisibility(View.GONE);
            this.resultsAdapter.setItems(null);
            updateEmptyState(false);
            return;
        }

        // Send the Snowplow event.
        final PharmacySearchContext searchContext = new PharmacySearchContext();
        // The same context object carries the search text into whichever tracking call the
        // response listener makes.
        searchContext.setSearchText(searchText);

        // ok let's run this request ~*~*~*~*~!
        LocationsRequest request = new LocationsRequest(
                this.getApplicationContext(), searchText, new BaseJsonRequest.ResponseListener<ArrayList<PharmacyLocation>>() {
            @Override
            public void onError(VolleyError error)
            {
                // Send the Snowplow event.
                SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(
                        TrackingEvents.TrackingEvent.SEARCH_LOCATIONS, searchContext);

                // The adapter keeps any earlier results on error, so the network error text is
                // visible only when the adapter is already empty; otherwise the old list stays on
                // screen.
                loadingSpinner.setVisibility(View.GONE);
                updateEmptyState(true);
            }
            @Override
            public void onSuccess(ArrayList<PharmacyLocation> response)
            {
                // Send the Snowplow event.
                SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(
                        TrackingEvents.TrackingEvent.SEARCH_LOCATIONS, searchContext);

                loadingSpinner.setVisibility(View.GONE);
                // The new list replaces the old one before the count is read, so a null or empty
                // response shows the no-results message.
                resultsAdapter.setItems(response);
                updateEmptyState(false);

                // After the first successful search the logo and greeting stay hidden; nothing in
                // this class shows them again.
                logoView.setVisibility(View.GONE);
                greetingLabel.setVisibility(View.GONE);
                resultsTitle.setVisibility(View.VISIBLE);
            }
        });

        // Add the request to the RequestQueue.
        RxRequestQueue.getInstance().addRequest(getApplicationContext(), request);
    }
    private void updateEmptyState(boolean showNetworkError)
    {
        // The count alone decides what is shown. For example, a count of 3 shows the list and
        // hides the message whatever the flag is. A count of 0 with false shows search_no_results
        // and hides the list.
        int count = this.resultsAdapter.getItemCount();
        boolean hasResults = count > 0;

        int emptyStateVisibility = hasResults ? View.GONE : View.VISIBLE;
        int listVisibility = hasResults ? View.VISIBLE : View.GONE;

        int errorTextId = showNetworkError ?
                R.string.search_network_error : R.string.search_no_results;

        this.emptyStateView.setText(errorTextId);
        this.emptyStateView.setVisibility(emptyStateVisibility);

        this.locationList.setVisibility(listVisibility);
    }



    @Override
    public void onBackPressed()
    {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Only debug builds are changed here, letting orientation follow the device. Other builds
        // keep the orientation requested by default.
        if (BuildUtils.isDebugBuild(getApplicationContext()))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        this.locationList = findViewById(R.id.location_list);
        this.emptyStateView = findViewById(R.id.empty_state);
        this.loadingSpinner = findViewById(R.id.loading_spinner);
        this.logoView = findViewById(R.id.logo);
        this.greetingLabel = findViewById(R.id.greeting_label);
        this.resultsTitle = findViewById(R.id.results_title);
        this.searchInput = findViewById(R.id.input);
        this.searchButton = findViewById(R.id.search_button);

        // Vertical and not reversed, so results run top to bottom in response order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this.getApplicationContext(), OrientationHelper.VERTICAL, false);

        this.locationList.setLayoutManager(layoutManager);

        this.resultsAdapter = new PharmacyResultsAdapter();
        this.locationList.setAdapter(this.resultsAdapter);

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                searchPharmacies();
            }
        });
        KeyboardUtils.setOnActionListener(this.searchInput, new KeyboardUtils.OnActionListener() {
            @Override public void onAction()
            {
                searchPharmacies();
            }
        });

        // Hide the keyboard if the list is touched.
        this.locationList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Returning false leaves the touch unconsumed, so the list still scrolls and rows
                // still receive clicks.
                KeyboardUtils.hideKeyboard(SearchActivity.this, searchInput);
                return false;
            }
        });



        // We need to query if they have already selected a pharmacy!
        getSupportLoaderManager()
                .initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
                    @Override
                    public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args)
                    {
                        // Loader id 0 is the only loader this activity starts; RxDataLoader
                        // produces the AccountLoadResult checked below.
                        return new RxDataLoader(getApplicationContext());
                    }
                    @Override
                    public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult result)
                    {
                        // A missing result or missing pharmacy info keeps the search screen open.
                        if (result == null)
                        {
                            return;
                        }

                        PharmacyInfo info = result.getPharmacyInfo();
                        if (info == null)
                        {
                            return;
                        }

                        // Any non-null pharmacy id closes the search screen, including one
                        // delivered after the user has already started searching.
                        if (info.getPharmacyId() != null)
                        {
                            finish();
                        }
                    }
                    @Override
                    public void onLoaderReset(Loader<AccountLoadResult> loader) { }
                });
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // Send the Snowplow event.
        if (!SnowplowAnalyticsTracker.getInstance().isTrackingEnabled())
        {
            // The search page view is sent only while tracking is off. Once a selection in
            // PharmacyViewHolder enables tracking, later resumes send no page view.
            SnowplowAnalyticsTracker.getInstance()
                    .trackPageView(TrackingEvents.PageName.PAGE_SEARCH);
        }
    }
}
