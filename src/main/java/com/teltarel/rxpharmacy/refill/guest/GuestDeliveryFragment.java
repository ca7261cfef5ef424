/*
 * Lets a guest pick the pharmacy location and delivery type and writes them to the shared refill
 * data. Choosing a location looks up its properties on refillState. Those properties drive the
 * delivery type list and the comment box with its length limit, and together with the chosen type
 * they decide whether the address block shows. onRefillLoaded fills the location list once and
 * preselects the stored or default location, which runs the same selection path. hasValidInput
 * reads the widgets back, checks them, copies them onto the refill data and notifies
 * GuestRefillLoader.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.DeliveryTypes;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationProperties;
import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.data.RefillData;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.profile.DeliveryAdapter;
import com.teltarel.rxpharmacy.profile.LocationAdapter;

/**
 * Third guest page: the pharmacy location, pickup or delivery, the delivery address when the type
 * needs one, and a comment when the location takes comments.
 */
public class GuestDeliveryFragment extends GuestRefillFragment {

    private Spinner locationSpinner;
    private Spinner deliverySpinner;
    private LocationAdapter locationAdapter;
    private DeliveryAdapter deliveryAdapter;
    private View addressContainer;
    private EditText addressLine1Input;
    private EditText addressLine2Input;
    private EditText cityInput;
    private EditText stateInput;
    private EditText zipInput;
    private EditText commentInput;
    /**
     * Properties of the selected location, or null while the prompt is selected or refillState is
     * missing; read by isAddressShown and stored by hasValidInput.
     */
    private LocationProperties locationProperties;
    /**
     * Set by the first load so later loads do not reset the user's location choice; cleared here
     * because a new view starts with a prompt-only list.
     */
    private boolean locationsShown;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_guest_delivery, container, false);

        locationSpinner = root.findViewById(R.id.location_spinner);
        deliverySpinner = root.findViewById(R.id.delivery_spinner);
        addressContainer = root.findViewById(R.id.address_container);
        addressLine1Input = root.findViewById(R.id.address_line1);
        addressLine2Input = root.findViewById(R.id.address_line2);
        cityInput = root.findViewById(R.id.city);
        stateInput = root.findViewById(R.id.state);
        zipInput = root.findViewById(R.id.zip);
        commentInput = root.findViewById(R.id.comments);

        locationAdapter = new LocationAdapter(root.getContext());
        locationSpinner.setAdapter(locationAdapter);
        deliveryAdapter = new DeliveryAdapter(root.getContext());
        deliverySpinner.setAdapter(deliveryAdapter);
        locationsShown = false;

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // The prompt at position 0 is not a Location, so choosing it clears all
                // location-dependent state.
                onLocationSelected(item instanceof Location ? (Location) item : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onLocationSelected(null);
            }
        });

        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Whether the address shows depends on the chosen type, so it is checked again on
                // every change.
                updateAddressVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateAddressVisibility();
            }
        });

        return root;
    }

    private void onLocationSelected(Location location) {
        locationProperties = null;
        if (location != null && refillState != null) {
            locationProperties = refillState.getLocationProperties(location.getLocationId());
        }

        // Replaces the delivery types; with no properties the list becomes empty and no type can
        // be chosen.
        deliveryAdapter.setItems(locationProperties != null ? locationProperties.getDeliveryTypes() : null);

        boolean commentEnabled = locationProperties != null && locationProperties.isCommentEnabled();
        commentInput.setVisibility(commentEnabled ? View.VISIBLE : View.GONE);
        // Only a positive maximum installs a length filter, e.g. 500 limits the box to 500
        // characters.
        if (commentEnabled && locationProperties.getCommentMaxLength() > 0) {
            commentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(locationProperties.getCommentMaxLength()) });
        }
        // Runs last because the delivery list was just replaced and the selected type may have
        // changed.
        updateAddressVisibility();
    }

    private Integer getDeliveryType() {
        Object item = deliverySpinner.getSelectedItem();
        // Null when the delivery list is empty or nothing is selected.
        return item instanceof Integer ? (Integer) item : null;
    }

    private boolean isAddressShown() {
        // Unknown properties do not hide the address; only properties that disallow addresses
        // override a type that needs one.
        return DeliveryTypes.isAddressRequired(getDeliveryType())
                && (locationProperties == null || locationProperties.isAddressAllowed());
    }

    private void updateAddressVisibility() {
        addressContainer.setVisibility(isAddressShown() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onRefillLoaded(PharmacyState refill) {
        if (locationsShown) {
            return;
        }
        locationsShown = true;

        locationAdapter.setItems(refill.getLocations());
        // A location saved on the refill data by an earlier hasValidInput wins over the state's
        // default location.
        Location selected = refill.getRefillData() != null ? refill.getRefillData().getLocation() : null;
        if (selected == null) {
            selected = refill.getLocation();
        }

        // Starts at 1 to skip the prompt and matches by location id, since the wanted location may
        // be another object; with no match the prompt stays selected.
        for (int i = 1; selected != null && i < locationAdapter.getCount(); i++) {
            Object item = locationAdapter.getItem(i);
            if (item instanceof Location && TextUtils.equals(((Location) item).getLocationId(), selected.getLocationId())) {
                // Selecting fires the listener, which loads that location's properties and
                // delivery types.
                locationSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Stores the choice on the guest order; a location and a delivery type are required, and a
     * shown address needs its street, city, state and ZIP code.
     */
    @Override
    public boolean hasValidInput() {
        // Without the view or the refill data there is nothing to check or store.
        if (refillState == null || refillState.getRefillData() == null || locationSpinner == null) {
            return false;
        }

        Object item = locationSpinner.getSelectedItem();
        Location location = item instanceof Location ? (Location) item : null;
        Integer deliveryType = getDeliveryType();
        if (location == null || deliveryType == null) {
            showErrorMessage(R.string.guest_delivery_missing);
            return false;
        }

        Address address = null;
        // When the address is hidden its fields are ignored and a null address is stored,
        // replacing any earlier one.
        if (isAddressShown()) {
            address = new Address();
            address.setAddressLine1(addressLine1Input.getText().toString().trim());
            address.setAddressLine2(addressLine2Input.getText().toString().trim());
            address.setCity(cityInput.getText().toString().trim());
            address.setState(stateInput.getText().toString().trim());
            address.setZipCode(zipInput.getText().toString().trim());
            // The second address line may be empty; the other four must be non-empty after
            // trimming.
            if (TextUtils.isEmpty(address.getAddressLine1()) || TextUtils.isEmpty(address.getCity())
                    || TextUtils.isEmpty(address.getState()) || TextUtils.isEmpty(address.getZipCode())) {
                showErrorMessage(R.string.guest_address_missing);
                return false;
            }
        }

        RefillData refillData = refillState.getRefillData();
        refillData.setLocation(location);
        refillData.setDeliveryType(deliveryType);
        refillData.setAddress(address);
        refillData.setLocationProperties(locationProperties);
        // A hidden comment box stores null, so text typed for an earlier location is dropped.
        refillData.setComment(commentInput.getVisibility() == View.VISIBLE ? commentInput.getText().toString().trim() : null);
        GuestRefillLoader.notifyGuestRefillChanged(context);
        return true;
    }
}
