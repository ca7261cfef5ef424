/*
 * Runs a prescription refill form. An account loader fills the location, profile and address
 * spinners, and choosing a profile sets the location, a saved delivery type, an address, the phone
 * number and a rebuilt medication list. Choosing a location looks up that location's properties,
 * which set the delivery types offered, whether the comment field shows and how long comments may
 * be, and whether the address section may appear. Picked medications live in a map keyed by
 * medication ID, changed through addMedication and removeMedication and cleared on each profile
 * change. Submitting gathers the spinner selections and the map into a RefillOrder, validates it,
 * sends it through the shared request queue while the loading view blocks repeat taps, records
 * analytics, and opens the confirmation screen on success. onLoadFinished uses the adapters and
 * spinners built in onCreateView, so it relies on the view existing first.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.rx.RxHelper;
import com.teltarel.rxpharmacy.address.AddAddressActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.address.AddressSpinnerAdapter;
import com.teltarel.rxpharmacy.model.MedicationGroup;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.AddItemMarker;
import com.teltarel.rxpharmacy.common.PhoneNumberWatcher;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationProperties;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.RefillOrder;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.medication.MedicationAdapter;
import com.teltarel.rxpharmacy.medication.MedicationItemFactory;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.RefillRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.notification.RefillNavigationData;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.DeliveryAdapter;
import com.teltarel.rxpharmacy.profile.LocationAdapter;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileAdapter;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillActivity;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillManager;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.teltarel.rxpharmacy.tracking.events.RefillContext;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class RefillFragment extends Fragment {

    private MedicationAdapter medicationAdapter;
    private TextView emptyMedicationText;
    private TextView profileMissingText;
    private RecyclerView medicationList;

    private Context appContext;

    private View registeredContainer;
    private View emptyStateView;
    private ImageView emptyStateIcon;
    private View loadingView;
    private MaterialButton signInButton;
    private MaterialButton guestButton;
    private Spinner locationSpinner;
    private Spinner profileSpinner;
    private Spinner deliverySpinner;
    private Spinner addressSpinner;
    private TextView manageProfilesButton;
    private TextView manageMedicationsButton;
    private TextView manageAddressesButton;
    private EditText phoneNumber;
    private EditText comments;
    private View commentContainer;
    private View addressContainer;
    private MaterialButton refillButton;
    private RecyclerView selectedMedicationList;
    /**
     * Medications chosen for the order, keyed by medication ID. It is created in onCreateView, so
     * addMedication, removeMedication and medication loads all need the view to have been built.
     */
    private HashMap<String, Medication> selectedMedications;
    /**
     * Latest result from the account loader. It is null until the first load delivers, and
     * submitRefill and onLocationSelected stop early while it is null.
     */
    private AccountLoadResult accountData;
    /**
     * Properties of the selected location. They are replaced on every location selection and
     * control the comment field, address visibility and the order's location properties.
     */
    private LocationProperties refillOptions;

    protected LocationAdapter locationAdapter;
    protected ProfileAdapter profileAdapter;
    protected DeliveryAdapter deliveryAdapter;
    protected AddressSpinnerAdapter addressAdapter;

    private SelectedMedicationAdapter selectedMedicationAdapter;

    /**
     * Flag to control selecting a profile. When this value is true, a default profile will be
     * selected. Once a profile selection has been made this value will be set to
     * false so manual selections don't get overridden.
     */
    private boolean selectDefaultProfile;

    /**
     * Profile ID from the launching intent's refill navigation data. While set, each account load
     * forces a default selection of this profile, and it is cleared once that profile is found and
     * selected.
     */
    private String pendingProfileId;

    /**
     * Set by onProfileSelected so that the next onLocationSelected, after it reloads the delivery
     * types, reselects the profile's saved delivery type exactly once.
     */
    private boolean pendingDeliverySelection;

    /**
     * Delivery type stored on the selected profile, turned back into an ID by
     * DeliveryTypes.getDeliveryTypeId when the selection is restored.
     */
    private String savedDelivery;

    /**
     * Handle of the running medication list build, kept so the next load can dispose of it.
     */
    private Disposable medicationLoad;

    // region "Medications"
    private void clearMedications() {
        // Called on every profile change, so medications picked under one profile are not carried
        // into another profile's order.
        selectedMedications.clear();
    }

    /**
     * A new load disposes of the one before, so a slower load for an earlier profile cannot set the
     * list.
     */
    private void loadMedications(AccountLoadResult accountData, PatientProfile profile) {
        if (medicationLoad != null) {
            medicationLoad.dispose();
        }
        // The returned Disposable replaces the old handle, so only this latest load can still
        // reach the callback.
        medicationLoad = RxHelper.subscribeCallable(createMedicationLoader(accountData, profile), createLoadCallback());
    }

    private Callable<List<MedicationGroup>> createMedicationLoader(final AccountLoadResult accountData, final PatientProfile profile) {
        return new Callable<List<MedicationGroup>>() {
            @Override
            public List<MedicationGroup> call() throws Exception {
                // The selection map is handed over directly, so the builder sees the same map that
                // addMedication and removeMedication change.
                return MedicationItemFactory.buildMedicationList(appContext, profile, accountData, true, selectedMedications);
            }
        };
    }

    private Consumer<List<MedicationGroup>> createLoadCallback() {
        return new Consumer<List<MedicationGroup>>() {
            @Override
            public void accept(List<MedicationGroup> medicationItems) {
                // Replaces the whole list, then decides between the empty text and the list from
                // the profile now in the spinner.
                medicationAdapter.setItems(medicationItems);

                updateMedicationVisibility();
            }
        };
    }
    // endregion

    // region "Submit Refill"
    private void submitRefill() {
        // Each guard below returns either silently or with an error snackbar. A request is only
        // sent when the activity is alive, the account is loaded, and a profile, at least one
        // medication and a location with a non-empty ID are all chosen.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (accountData == null) {
            return;
        }

        Object selectedItem = null;
        Account account = accountData.getAccount();
        if (account == null) {
            return;
        }

        // Phone and comment are read as typed, and an empty comment is allowed.
        String phone = this.phoneNumber.getText().toString();
        String comment = comments.getText().toString();
        Integer deliveryType = null;
        boolean isAddressRequired = false;
        Address address = null;

        PatientProfile profile;
        selectedItem = profileSpinner.getSelectedItem();
        profile = selectedItem instanceof PatientProfile ? (PatientProfile) selectedItem : null;
        if (profile == null) {
            SnackbarUtils.showErrorSnackbar(activity, this.profileSpinner, R.string.profile_missing);
            return;
        }

        if (selectedMedications.isEmpty()) {
            SnackbarUtils.showErrorSnackbar(activity, this.profileSpinner, R.string.medications_missing);
            return;
        }

        Location location;
        selectedItem = locationSpinner.getSelectedItem();
        location = selectedItem instanceof Location ? (Location) selectedItem : null;
        // A location whose ID is null or empty counts as no location.
        if (location == null || TextUtils.isEmpty(location.getLocationId())) {
            // Every snackbar in this method is anchored to the profile spinner, whichever field is
            // missing.
            SnackbarUtils.showErrorSnackbar(activity, this.profileSpinner, R.string.profile_location_missing);
            return;
        }

        selectedItem = deliverySpinner.getSelectedItem();
        // The delivery type is null when the delivery spinner holds no Integer, for example after
        // a location without properties. Then no address is required, and RefillOrder.isValid
        // decides whether the order can go.
        deliveryType = selectedItem instanceof Integer ? (Integer) selectedItem : null;
        isAddressRequired = deliveryType != null && DeliveryTypes.isAddressRequired(deliveryType);

        // The address is read only for delivery types that need one. Otherwise it stays null, even
        // if the address spinner has a selection.
        if (isAddressRequired) {
            selectedItem = addressSpinner.getSelectedItem();
            address = selectedItem instanceof Address ? (Address) selectedItem : null;
        }

        RefillOrder refillOrder = new RefillOrder(account);

        refillOrder.setPatientProfile(profile);
        refillOrder.setLocation(location);
        // The map values are copied into a new list, so later picks do not change this order. The
        // list follows HashMap iteration order, not the order the medications were added in.
        refillOrder.setItems(new ArrayList<>(selectedMedications.values()));
        refillOrder.setDeliveryType(deliveryType);
        refillOrder.setAddress(address);
        refillOrder.setPhone(phone);
        refillOrder.setComment(comment);
        refillOrder.setLocationProperties(refillOptions);

        if (refillOrder.isValid() == false) {
            SnackbarUtils.showSnackbar(getActivity(), this.profileSpinner, R.string.refill_data_missing);
            return;
        }

        // The loading view works as an in-flight flag. While it is visible a second tap returns
        // here, so only one request is out at a time, and hideLoading in both callbacks clears the
        // flag.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingView.setVisibility(View.VISIBLE);

        ArrayList<Medication> orderMedications = refillOrder.getItems();
        // A null item list counts as zero medications for tracking.
        int medicationCount = orderMedications != null ? orderMedications.size() : 0;

        // The tracking contexts are final so both response callbacks can share them. onSuccess
        // adds the success count to refillContext before it is sent.
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(profile.getProfileId());

        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(location.getLocationId());

        final RefillContext refillContext = new RefillContext();
        refillContext.setDeliveryMethod(DeliveryTypes.getDeliveryName(deliveryType));
        refillContext.setHasComments(!TextUtils.isEmpty(comment));
        refillContext.setMedicationCount(medicationCount);

        RefillRequest refillRequest = new RefillRequest(activity, account, refillOrder, new BaseJsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvent.REFILL,
                        profileContext, locationContext, refillContext);

                hideLoading();

                // An expired user token only hides the loading view and shows no network error
                // snackbar.
                if (error instanceof RxUserTokenExpiredException) {
                    return;
                }

                SnackbarUtils.showSnackbar(getActivity(), profileSpinner, R.string.refill_network_error);
            }

            @Override
            public void onSuccess(String data) {
                // The success count is read from the shared RefillSession singleton, not from the
                // response string.
                RefillSession refillSession = RefillSession.getInstance();
                int medicationSuccessCount = refillSession.getCount();

                refillContext.setMedicationSuccessCount(medicationSuccessCount);

                SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.REFILL,
                        profileContext, locationContext, refillContext);

                // Hide the progress bar.
                hideLoading();

                // The activity is read again here because the fragment may have been detached
                // while the request was in flight.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                Intent intent = new Intent(activity, RefillConfirmationActivity.class);
                activity.startActivity(intent);

                // The confirmation screen is always started. The host is finished only when it is
                // a RefillActivity.
                if (activity instanceof RefillActivity) {
                    activity.finish();
                }
            }
        });

        // The request is queued with the application context, which outlives this fragment.
        RxRequestQueue.getInstance().addRequest(appContext, refillRequest);
    }
    // endregion

    private void bindViews(View view) {
        // Called at the end of onCreateView, so these views and a new medication adapter exist
        // before any selection callback or load result arrives.
        emptyMedicationText = view.findViewById(R.id.emptyMedicationListTextView);
        profileMissingText = view.findViewById(R.id.profileMissingTextView);

        medicationList = view.findViewById(R.id.medicationListRecyclerView);
        medicationAdapter = new MedicationAdapter();
        medicationList.setAdapter(medicationAdapter);
    }

    private void applyThemeColors() {
        // Without a primary color nothing is tinted and the layout's own colors stay. This runs
        // from onCreateView and again after every account load, so colors that become known later
        // are still applied.
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (primaryColor == null)
            return;

        emptyStateIcon.setImageTintList(ColorStateList.valueOf(primaryColor));
        signInButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        guestButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        refillButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        manageProfilesButton.setTextColor(primaryColor);
        manageMedicationsButton.setTextColor(primaryColor);
        manageAddressesButton.setTextColor(primaryColor);

        Integer lightColor = ThemeColors.getInstance().getLightColor();
        if (lightColor != null) {
            // State lists are matched in order, and the empty state set matches any state, so it
            // must come last. A pressed link shows lightColor and every other state shows
            // primaryColor, replacing the plain color set just above.
            ColorStateList linkTint = new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_pressed },
                    new int[] {}
            }, new int[] { lightColor, primaryColor });

            manageProfilesButton.setTextColor(linkTint);
            manageMedicationsButton.setTextColor(linkTint);
            manageAddressesButton.setTextColor(linkTint);
        }
    }

    private void applyCommentField() {
        if (refillOptions == null)
            return;

        // Any typed comment is cleared on every location change that has properties.
        comments.setText("");

        final int MAX_LENGTH = 255;
        int length = refillOptions.getCommentMaxLength();
        boolean enabled = refillOptions.isCommentEnabled();

        // A non-positive limit falls back to 255: 0 becomes 255, while 120 stays 120.
        length = length > 0 ? length : MAX_LENGTH;

        commentContainer.setVisibility(enabled
                ? View.VISIBLE
                : View.GONE);

        // The length filter is set only while comments are enabled. A disabled field keeps its old
        // filter but is hidden.
        if (enabled) {
            InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(length) };
            comments.setFilters(filters);
        }
    }

    protected void hideLoading() {
        // INVISIBLE keeps the view's layout space. Because submitRefill checks for VISIBLE, this
        // also allows the next submission.
        loadingView.setVisibility(View.INVISIBLE);
    }

    private void restoreDeliverySelection() {
        // If the saved name maps to no ID, or the current location does not offer that type
        // (position below 0), the spinner keeps its current selection.
        Integer deliveryType = DeliveryTypes.getDeliveryTypeId(this.savedDelivery);
        if (deliveryType == null)
            return;

        int position = deliveryAdapter.getPosition(deliveryType);
        if (position < 0)
            return;

        deliverySpinner.setSelection(position);
    }

    private void showProfileMissing() {
        // Shows only the missing-profile text and hides both the empty text and the list.
        // updateMedicationVisibility undoes this.
        profileMissingText.setVisibility(View.VISIBLE);
        emptyMedicationText.setVisibility(View.GONE);
        medicationList.setVisibility(View.GONE);
    }

    private void showRegisteredState(Account account) {
        // The account decides between the empty state, with its sign-in and guest buttons, and the
        // registered refill form.
        boolean isRegistered = CollectionUtils.isRegisteredAccount(account);
        int emptyVisibility = isRegistered ? View.GONE : View.VISIBLE;
        int registeredVisibility = isRegistered ? View.VISIBLE : View.GONE;

        emptyStateView.setVisibility(emptyVisibility);
        registeredContainer.setVisibility(registeredVisibility);
    }

    private void updateMedicationVisibility() {
        int emptyVisibility = View.VISIBLE;
        int medicationVisibility = View.GONE;

        PatientProfile profile;
        // With no profile selected, the empty text shows. Otherwise accountData is read, so it
        // must already be loaded whenever a profile is selected.
        Object selectedItem = profileSpinner.getSelectedItem();
        profile = selectedItem instanceof PatientProfile ? (PatientProfile) selectedItem : null;
        if (profile == null) {
            emptyVisibility = View.VISIBLE;
            medicationVisibility = View.GONE;
        } else {
            // Decides from the account's medications for the profile, not from the list the
            // adapter holds.
            ArrayList<Medication> medications = accountData.getMedicationsByProfile(profile.getProfileId());
            boolean noMedications = CollectionUtils.isEmpty(medications);

            emptyVisibility = noMedications ? View.VISIBLE : View.GONE;
            medicationVisibility = noMedications ? View.GONE : View.VISIBLE;
        }

        profileMissingText.setVisibility(View.GONE);
        emptyMedicationText.setVisibility(emptyVisibility);
        medicationList.setVisibility(medicationVisibility);
    }

    private void updateAddressVisibility(int deliveryType) {
        if (addressContainer == null) {
            return;
        }

        // The section shows only when the delivery type needs an address and the location allows
        // one. Without location properties addresses are allowed. For example, a type that needs
        // an address at a location whose properties disallow addresses stays hidden.
        boolean visibility = DeliveryTypes.isAddressRequired(deliveryType);

        LocationProperties props = this.refillOptions;
        boolean isAddressAllowed = props != null
                ? props.isAddressAllowed()
                : true;

        visibility = visibility && isAddressAllowed;
        addressContainer.setVisibility(visibility
                ? View.VISIBLE
                : View.GONE);
    }

    private void selectAddressById(String addressId) {
        // Linear search over the adapter for a matching address ID, skipping entries that are not
        // Address objects. An empty ID or no match leaves the spinner as it is.
        if (TextUtils.isEmpty(addressId)) {
            return;
        }

        int position = -1;
        final int count = addressAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            Object item = addressAdapter.getItem(i);

            if (!(item instanceof Address)) {
                continue;
            }

            String value = ((Address) item).getAddressId();
            if (addressId.equals(value)) {
                position = i;
                break;
            }
        }

        if (position < 0) {
            return;
        }

        addressSpinner.setSelection(position);
    }

    private void selectLocationById(String locationId) {
        // An empty ID selects position 0. The search starts at index 1 and position starts at 0,
        // so an ID that is not found also lands on position 0.
        if (TextUtils.isEmpty(locationId)) {
            // Position 0 is the default selection.
            locationSpinner.setSelection(0);
            return;
        }

        int position = 0;
        final int count = locationAdapter.getCount();
        for (int i = 1; i < count; ++i) {
            Object item = locationAdapter.getItem(i);

            if (!(item instanceof Location)) {
                continue;
            }

            String value = ((Location) item).getLocationId();
            if (locationId.equals(value)) {
                position = i;
                break;
            }
        }

        if (position < 0) {
            return;
        }

        locationSpinner.setSelection(position);
    }

    private void selectProfile(PatientProfile profile) {
        // A null profile shows the missing-profile state. A position outside the spinner's range
        // leaves the spinner unchanged. When the position differs from the current one, Spinner
        // reports the change to the profile listener, which runs onProfileSelected.
        if (profile == null) {
            showProfileMissing();
            return;
        }

        int position = profileAdapter.getPosition(profile);
        if (position < 0 || position >= profileSpinner.getCount()) {
            return;
        }

        profileSpinner.setSelection(position);
    }

    // region "Medication Methods"
    public void addMedication(Medication medication) {
        // Keyed by ID, so adding a medication whose ID is already present replaces the earlier
        // entry.
        selectedMedications.put(medication.getId(), medication);
    }

    public void removeMedication(Medication medication) {
        // Removing an ID that is not present does nothing.
        selectedMedications.remove(medication.getId());
    }
    // endregion

    // region "Fragment Lifecycle"
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The do-while(false) block lets each missing piece break out early. pendingProfileId
        // stays null when there is no activity or the intent carries no refill navigation data.
        do {
            Activity activity = getActivity();
            if (activity == null) {
                break;
            }

            RefillNavigationData data = RefillNavigationData.fromRefillIntent(activity.getIntent());
            if (data == null) {
                break;
            }

            pendingProfileId = data.getPatientProfileId();
        } while (false);

        // Uses loader ID 0 on the fragment's loader manager. The loader is built with the
        // application context from onAttach, which runs before onCreate.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @NonNull
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int i, @Nullable Bundle bundle) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AccountLoadResult> loader, AccountLoadResult result) {
                // A null result is stored too, which leaves submitRefill and onLocationSelected
                // stopping early until a later load delivers data.
                accountData = result;

                if (accountData == null) {
                    return;
                }

                applyThemeColors();

                Account account = accountData.getAccount();

                showRegisteredState(account);
                // Refilling the adapters can move the spinner selections, and that fires the
                // location and profile listeners.
                locationAdapter.setItems(accountData.getLocations());

                ArrayList<PatientProfile> profiles = accountData.getPatientProfiles();
                profileAdapter.setItems(profiles);

                addressAdapter.setItems(accountData.getAddresses());

                // A profile ID from the intent forces a default selection even after a manual
                // choice has cleared the flag.
                boolean forceSelect = !TextUtils.isEmpty(pendingProfileId);

                if (forceSelect) {
                    RefillFragment.this.selectDefaultProfile = true;
                }

                // A default profile is chosen only while selectDefaultProfile is set, in
                // onCreateView, in each onResume or by a pending ID, and only when the account has
                // profiles.
                if (RefillFragment.this.selectDefaultProfile && !CollectionUtils.isEmpty(profiles)) {

                    RefillSession session = RefillSession.getInstance();

                    String defaultProfileId = session.getProfileId();
                    // A pending ID from the intent wins over the session's last selected profile.
                    defaultProfileId = forceSelect ? pendingProfileId : defaultProfileId;

                    PatientProfile defaultProfile = null;

                    // If the default profile ID is not in the session object, then use the first profile in the list.
                    if (!TextUtils.isEmpty(defaultProfileId)) {
                        // If the wanted ID is not among the profiles, no default is chosen and
                        // both flags stay set, so the next load tries again.
                        for (PatientProfile profile : profiles) {
                            if (!defaultProfileId.equals(profile.getProfileId())) {
                                continue;
                            }

                            defaultProfile = profile;
                            break;
                        }
                    } else {
                        defaultProfile = profiles.get(0);
                    }

                    // If a profile is selected, the UI elements get updated.
                    if (defaultProfile != null) {
                        selectProfile(defaultProfile);
                        // Also moves the location spinner straight to the profile's location,
                        // apart from any change made by onProfileSelected.
                        selectLocationById(defaultProfile.getLocationId());

                        // Clearing the flag stops later loads from overriding the user's manual
                        // choice until the next resume.
                        RefillFragment.this.selectDefaultProfile = false;
                        RefillFragment.this.pendingProfileId = null;
                    }
                }

                Object selectedItem;
                PatientProfile profile;
                // Spinner reports no event when a reload leaves the same position selected, so
                // this call keeps the medication list current after every load.
                selectedItem = profileSpinner.getSelectedItem();
                profile = selectedItem instanceof PatientProfile ? (PatientProfile) selectedItem : null;
                if (profile != null) {
                    loadMedications(accountData, profile);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AccountLoadResult> loader) {
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the application context is kept, and the adapters, loader and request queue use it.
        appContext = context.getApplicationContext();
    }

    protected void onLocationSelected(Location location) {
        // With no location or no account data, the delivery options are emptied. refillOptions is
        // left as it was in that case.
        if (location == null || this.accountData == null) {
            this.deliveryAdapter.setItems(null);
            return;
        }

        String locationId = location.getLocationId();

        // refillOptions is replaced even when the lookup returns null, so a location without
        // properties also clears the comment limits and address rules used later.
        this.refillOptions = accountData.getLocationProperties(locationId);

        if (refillOptions == null) {
            this.deliveryAdapter.setItems(null);
            return;
        }

        applyCommentField();

        List<Integer> deliveryTypes = refillOptions.getDeliveryTypes();
        deliveryAdapter.setItems(deliveryTypes);

        // The saved delivery is restored after setItems, because the delivery adapter only knows
        // its positions once the new types are loaded.
        if (this.pendingDeliverySelection) {
            this.restoreDeliverySelection();
            this.pendingDeliverySelection = false;
        }

        // Update the visibility of the Address options based on the delivery type selected in the
        // spinner; with none selected the address is hidden.
        Object selectedDelivery = deliverySpinner.getSelectedItem();
        Integer deliveryType = selectedDelivery instanceof Integer ? (Integer) selectedDelivery : -1;
        updateAddressVisibility(deliveryType);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned view to its
        // container.
        View root = inflater.inflate(R.layout.fragment_refill, container, false);

        registeredContainer = root.findViewById(R.id.registered_refill_container);
        emptyStateView = root.findViewById(R.id.empty_state);
        emptyStateIcon = root.findViewById(R.id.emptyStateIcon);
        loadingView = root.findViewById(R.id.loading_spinner);
        signInButton = root.findViewById(R.id.sign_in_button);
        guestButton = root.findViewById(R.id.guest_button);
        locationSpinner = root.findViewById(R.id.location_spinner);
        profileSpinner = root.findViewById(R.id.profile_spinner);
        deliverySpinner = root.findViewById(R.id.delivery_spinner);
        addressSpinner = root.findViewById(R.id.address_spinner);
        manageProfilesButton = root.findViewById(R.id.manage_profiles_button);
        manageMedicationsButton = root.findViewById(R.id.manage_medications_button);
        manageAddressesButton = root.findViewById(R.id.manage_addresses_button);
        phoneNumber = root.findViewById(R.id.phone_number);
        comments = root.findViewById(R.id.comments);
        commentContainer = root.findViewById(R.id.comment_container);
        addressContainer = root.findViewById(R.id.address_container);
        refillButton = root.findViewById(R.id.refill_button);
        selectedMedicationList = root.findViewById(R.id.selected_medication_list);

        // Tints with the colors already known. onLoadFinished applies them again after each load.
        applyThemeColors();

        // The adapters take the application context, so onAttach must have run before this.
        locationAdapter = new LocationAdapter(appContext);
        locationSpinner.setAdapter(locationAdapter);

        profileAdapter = new ProfileAdapter(appContext);
        profileSpinner.setAdapter(profileAdapter);

        deliveryAdapter = new DeliveryAdapter(appContext);
        deliverySpinner.setAdapter(deliveryAdapter);

        addressAdapter = new AddressSpinnerAdapter(appContext);
        addressSpinner.setAdapter(addressAdapter);

        // A new view gets an empty selection map, so picks made before the view was rebuilt are
        // dropped.
        selectedMedications = new HashMap<>();
        selectedMedicationAdapter = new SelectedMedicationAdapter();

        LinearLayoutManager layout = new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false);
        selectedMedicationList.setLayoutManager(layout);
        selectedMedicationList.setAdapter(selectedMedicationAdapter);
        // Nested scrolling is turned off so this list scrolls with the form around it.
        selectedMedicationList.setNestedScrollingEnabled(false);

        // Arms the default profile selection for the first account load after the view is created.
        selectDefaultProfile = true;


        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationActivity.start(getActivity());
            }
        });

        // The watcher formats the phone field as the user types.
        phoneNumber.addTextChangedListener(new PhoneNumberWatcher(phoneNumber));

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);

                // Non-Location items are ignored, so the delivery options stay as they were.
                if (!(item instanceof Location)) {
                    return;
                }

                onLocationSelected((Location) item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the delivery options are emptied through
                // onLocationSelected(null).
                onLocationSelected(null);
            }
        });

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);

                if (item instanceof PatientProfile) {
                    onProfileSelected((PatientProfile) item);
                    return;
                }

                // Choosing the add marker opens the add-profile screen and moves the spinner back
                // to position 0, which fires this listener again for that item.
                if (item instanceof AddItemMarker) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        startActivity(new Intent(activity, AddProfileActivity.class));
                        profileSpinner.setSelection(0);
                    }

                    return;
                }

                // Any other item, such as a placeholder, shows the missing-profile state.
                showProfileMissing();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // A non-Integer delivery item hides the address section without checking the
                // location's rules.
                if (!(item instanceof Integer)) {
                    if (addressContainer != null) {
                        addressContainer.setVisibility(View.GONE);
                    }

                    return;
                }

                int deliveryType = (int) item;
                updateAddressVisibility(deliveryType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (addressContainer != null) {
                    addressContainer.setVisibility(View.GONE);
                }
            }
        });

        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item;

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                item = parent.getItemAtPosition(position);

                // Choosing the add marker opens the add-address screen and moves the spinner back
                // to position 0. Picking a real address needs no action here, because submitRefill
                // reads the spinner directly.
                if (item instanceof AddItemMarker) {
                    startActivity(new Intent(activity, AddAddressActivity.class));
                    addressSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        manageProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                startActivity(new Intent(activity, ProfileActivity.class));
            }
        });

        manageMedicationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                startActivity(new Intent(activity, MedicationActivity.class));
            }
        });

        manageAddressesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                startActivity(new Intent(activity, AddressActivity.class));
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored guest refill data is cleared first, even when there is no activity and
                // nothing is started.
                GuestRefillManager.getInstance().clear(appContext);

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                Intent eventIntent = new Intent(activity, GuestRefillActivity.class);
                activity.startActivity(eventIntent);
                // The refill screen is finished, so the guest flow replaces it instead of stacking
                // on top of it.
                activity.finish();
            }
        });

        refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefill();
            }
        });

        // The medication views are bound last. Only selection callbacks and load results use them,
        // and those arrive after this method returns.
        bindViews(root);

        return root;
    }

    protected void onProfileSelected(PatientProfile item) {
        if (item == null) {
            showProfileMissing();
            return;
        }

        // After the new list of delivery types is loaded for the new location, re-select the correct delivery type
        // for this particular profile.
        this.pendingDeliverySelection = true;
        // Stored until the location change below reloads the delivery types.
        this.savedDelivery = item.getDeliveryType();

        // Any phone number the user typed is replaced by the profile's number.
        phoneNumber.setText(item.getPhone());

        // If this changes the location, onLocationSelected later uses the pending delivery flag
        // set above. If the spinner is already on that location, no event fires and the flag stays
        // set until the next location change.
        selectLocationById(item.getLocationId());
        selectAddressById(item.getAddressId());

        // Remembers the profile in the session, so the next default selection returns to it.
        RefillSession.getInstance().setProfileId(item.getProfileId());
        // The selection is cleared before the load because the list builder receives this same
        // map.
        clearMedications();
        loadMedications(accountData, item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the tracker page view.
        boolean isRegistered = SnowplowAnalyticsTracker.getInstance().hasProfile();
        // Chooses the page name from whether the tracker has a profile, not from the loaded
        // account.
        PageName page = isRegistered == true
                ? PageName.PAGE_REGISTERED_REFILL
                : PageName.PAGE_REFILL_LANDING;

        SnowplowAnalyticsTracker.getInstance().trackPageView(page);

        // Each resume re-arms the default selection, so the next onLoadFinished may replace the
        // selected profile with the session's remembered one.
        this.selectDefaultProfile = true;
    }

    // endregion
}
