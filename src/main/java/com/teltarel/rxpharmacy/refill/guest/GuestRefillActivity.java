package com.teltarel.rxpharmacy.refill.guest;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.TaggedFragmentPagerAdapter;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.GuestRefillRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.RefillContext;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Four-tab guest refill wizard (profile, medication, delivery, review); the user may only move
 * forward past tabs whose input was valid.
 */
public class GuestRefillActivity extends BaseToolbarActivity implements RefillErrorHandler {
    private TabLayout tabLayout;
    private TextView nextButton;
    private ViewPager viewPager;
    private View loadingSpinner;
    private View bottomBar;

    /**
     * currentPage is the tab last accepted; maxAllowedPage is the highest tab the user may reach;
     * pageChangeLocked marks a page change made by this code, so it skips validation.
     */
    private int currentPage;
    private int maxAllowedPage;
    private boolean pageChangeLocked;

    private PharmacyState refillState;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_guest_refill;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.guest_refill_title);

        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        bottomBar = findViewById(R.id.bottom_bar);
        nextButton = findViewById(R.id.next_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        viewPager.setAdapter(new GuestRefillPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        setTabIcon(0, R.drawable.vector_icon_group_black);
        setTabIcon(1, R.drawable.vector_icon_pills_black);
        setTabIcon(2, R.drawable.vector_icon_truck_tab);
        setTabIcon(3, R.drawable.vector_icon_check_circle_tab);

        currentPage = 0;
        maxAllowedPage = 0;
        pageChangeLocked = false;

        applyBrandColors();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Validation runs only for user-driven changes; the forced snap-back below sets
                // the lock so it is not checked again.
                if (!pageChangeLocked) {

                    // If the page changed because of user input (as opposed to setter methods),
                    // validate the previous page.
                    int nextPage = currentPage + 1;
                    Fragment previousPageFragment = null;

                    // The review tab (3) has no case, so leaving it never changes maxAllowedPage.
                    switch (currentPage) {
                        case 0:
                            previousPageFragment = getSupportFragmentManager().findFragmentByTag(GuestRefillPagerAdapter.PROFILE_FRAG_TAG);
                            break;
                        case 1:
                            previousPageFragment = getSupportFragmentManager().findFragmentByTag(GuestRefillPagerAdapter.MEDICATION_FRAG_TAG);
                            break;
                        case 2:
                            previousPageFragment = getSupportFragmentManager().findFragmentByTag(GuestRefillPagerAdapter.DELIVERY_FRAG_TAG);
                            break;
                    }

                    if (previousPageFragment instanceof GuestRefillFragment) {
                        GuestRefillFragment fragment = (GuestRefillFragment) previousPageFragment;
                        // Invalid input on the tab being left lowers the limit to that tab, so any
                        // later tab the user had reached is locked again.
                        if (!fragment.hasValidInput()) {
                            maxAllowedPage = currentPage;
                        } else if (nextPage > maxAllowedPage) {
                            maxAllowedPage = nextPage;
                        }
                    }

                }
                // The lock covers a single page change only, so it is cleared here whether or not
                // it was set.
                pageChangeLocked = false;

                // This is set if they selected a page higher than what is allowed, so it needs
                // to be reset.
                if (position > maxAllowedPage) {
                    pageChangeLocked = true;
                    viewPager.setCurrentItem(maxAllowedPage, true);
                } else {

                    if (position != currentPage) {
                        // If user has swiped to a new page, track the change.
                        trackTabView(position);
                    }

                    // Tab 3 is the last of the four tabs in GuestRefillPagerAdapter, so the button
                    // reads Submit there.
                    boolean isLastPage = position == 3;
                    if (isLastPage) {
                        KeyboardUtils.hideKeyboard(GuestRefillActivity.this, nextButton);
                    }

                    int nextButtonText = isLastPage ? R.string.submit : R.string.next;
                    nextButton.setText(nextButtonText);

                    currentPage = position;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = viewPager.getCurrentItem();
                // On the last tab the button submits; otherwise it moves forward one tab, which
                // passes through the same validation in onPageSelected.
                if (currentPosition == 3) {
                    submitRefill();
                } else {
                    viewPager.setCurrentItem(currentPosition + 1, true);
                }
            }
        });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyState>() {
            @NonNull
            @Override
            public Loader<PharmacyState> onCreateLoader(int i, @Nullable Bundle bundle) {
                return new GuestRefillLoader(appContext);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<PharmacyState> loader, PharmacyState refill) {

                // The refill state may stay null until the loader finishes, and submitRefill does
                // nothing while it is null.
                refillState = refill;

            }

            @Override
            public void onLoaderReset(@NonNull Loader<PharmacyState> loader) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        trackTabView(viewPager.getCurrentItem());
    }

    /**
     * Returns silently when the refill state, pharmacy, pharmacy ID or refill data is missing, so
     * no error is shown in those cases.
     */
    private void submitRefill() {

        if (refillState == null) {
            return;
        }

        PharmacyInfo pharmacy = refillState.getPharmacyInfo();

        if (pharmacy == null) {
            return;
        }

        String pharmacyId = pharmacy.getId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        final RefillData refillData = refillState.getRefillData();

        if (refillData == null) {
            return;
        }

        refillData.setPharmacyId(pharmacyId);

        // A visible spinner means a request is already in flight, so repeated taps do not send
        // duplicate requests.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);

        // Collect analytics data.
        ArrayList<Medication> refillMeds = refillData.getItems();
        // A null medication list counts as zero in the analytics.
        final int medicationCount = refillMeds != null ? refillMeds.size() : 0;
        final LocationContext location = new LocationContext();
        final RefillContext refill = new RefillContext();
        refill.setDeliveryMethod(DeliveryTypes.toDeliveryMethod(refillData.getDeliveryType()));
        refill.setHasComments(!TextUtils.isEmpty(refillData.getComment()));
        refill.setMedicationCount(medicationCount);
        Location refillLocation = refillData.getLocation();
        if (refillLocation != null) {
            location.setLocationId(refillLocation.getId());
        }

        // Build request and send to server.
        GuestRefillRequest request = new GuestRefillRequest(
                appContext,
                pharmacyId,
                refillData,
                new BaseJsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        // A failure is logged as an action start with no matching end, and the
                        // spinner is hidden so the user can submit again.
                        SnowplowAnalyticsTracker.getInstance()
                                .trackActionStartWithContexts(TrackingEvent.GUEST_REFILL,
                                        new ProfileContext(), location, refill);
                        hideLoading();
                        showErrorMessage(R.string.refill_network_error);
                    }

                    @Override
                    public void onSuccess(String refillResponse) {
                        refill.setMedicationSuccessCount(GuestRefillManager.getInstance().getSuccessCount());
                        SnowplowAnalyticsTracker.getInstance()
                                .trackActionEndWithContexts(TrackingEvent.GUEST_REFILL,
                                        new ProfileContext(), location, refill);
                        hideLoading();
                        // The confirmation screen opens only for a non-empty response, but this
                        // activity finishes either way.
                        GuestRefillConfirmationActivity.launch(GuestRefillActivity.this, refillResponse);
                        finish();
                    }
                });
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    protected void hideLoading() {
        loadingSpinner.setVisibility(View.GONE);
    }

    private void setTabIcon(int tabPosition, int iconResource) {
        if (tabLayout == null) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        // A zero or negative resource ID means no icon, so the tab is left as it is.
        if (tab != null && iconResource > 0) {
            tab.setIcon(iconResource);
        }
    }

    private void trackTabView(int tabNumber) {
        PageName page = null;
        switch (tabNumber) {
            case 0:
                page = PageName.PAGE_GUEST_TAB_PROFILE;
                break;
            case 1:
                page = PageName.PAGE_GUEST_TAB_MEDICATION;
                break;
            case 2:
                page = PageName.PAGE_GUEST_TAB_DELIVERY;
                break;
            case 3:
                page = PageName.PAGE_GUEST_TAB_REVIEW;
                break;
        }

        if (page != null) {
            SnowplowAnalyticsTracker.getInstance().trackPageView(page);
        }
    }

    private void applyBrandColors() {

        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();

        // With no primary color nothing is themed; with no subtle or title color only the bottom
        // bar is.
        if (primaryColor == null) {
            return;
        }

        bottomBar.setBackgroundColor(primaryColor);

        Integer subtleColor = ThemeColors.getInstance().getSubtleColor();
        Integer titleColor = ThemeColors.getInstance().getTitleColor();

        if (subtleColor == null || titleColor == null) {
            return;
        }

        tabLayout.setBackgroundColor(subtleColor);
        tabLayout.setSelectedTabIndicatorColor(titleColor);
        nextButton.setTextColor(titleColor);

        // Selected and default states both use the title color, so every tab icon gets the same
        // tint whether selected or not.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[] {
                titleColor,
                titleColor
        };
        ColorStateList tabTint = new ColorStateList(states, colors);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                Drawable icon = tab.getIcon();
                if (icon != null) {
                    // The wrapped drawable is not set back on the tab; the tint reaches the icon
                    // only if the wrap returns the same drawable or one sharing its state.
                    icon = DrawableCompat.wrap(icon);
                    DrawableCompat.setTintList(icon, tabTint);
                }
            }
        }

    }

    @Override
    public void showErrorMessage(int stringResId) {
        SnackbarUtils.showError(this, tabLayout, stringResId);
    }

    public static class GuestRefillPagerAdapter extends TaggedFragmentPagerAdapter {

        /**
         * The activity finds each page's fragment by these tags to validate it, so each must match
         * the tag set for its position.
         */
        static final String PROFILE_FRAG_TAG = "rxpharmacy.refill.guest.PROFILE_FRAG_TAG";
        static final String MEDICATION_FRAG_TAG = "rxpharmacy.refill.guest.MEDICATION_FRAG_TAG";
        static final String DELIVERY_FRAG_TAG = "rxpharmacy.refill.guest.DELIVERY_FRAG_TAG";
        static final String REVIEW_FRAG_TAG = "rxpharmacy.refill.guest.REVIEW_FRAG_TAG";

        GuestRefillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs show icons only, so the pager gives no titles.
            return null;
        }

        @Override
        public Fragment createFragment(int position) {

            switch (position) {
                case 0:
                    return new GuestProfileFragment();
                case 1:
                    return new GuestMedicationFragment();
                case 2:
                    return new GuestDeliveryFragment();
                case 3:
                    return new GuestReviewFragment();
                default:
                    return null;
            }

        }

        @Override
        protected String getFragmentTag(int position) {

            switch (position) {
                case 0:
                    return PROFILE_FRAG_TAG;
                case 1:
                    return MEDICATION_FRAG_TAG;
                case 2:
                    return DELIVERY_FRAG_TAG;
                case 3:
                    return REVIEW_FRAG_TAG;
                default:
                    return super.getFragmentTag(position);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
