/*
 * Shared form for adding or editing an address. Subclasses supply the request type, the target
 * Address, the tracking and the texts, while this class binds the views, waits for the account
 * loader, and validates and submits. onCreate binds views, reads intent extras, then starts the
 * loader. Each load result goes first to onAddressLoaded and then, if it has an account, to
 * populateFields. Saving checks the required fields, copies all six into the subclass's Address
 * and queues the request, using the spinner's visibility as the in-flight flag.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.RequestCallbacks;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.network.UserAddressRequest;

public abstract class EditAddressActivity extends BaseToolbarActivity {
    /**
     * Latest loader result; null until the first load finishes, and saveAddress does nothing while
     * it is null.
     */
    protected AccountLoadResult accountData;
    private Button saveButton;
    protected EditText nameField;
    protected EditText line1Field;
    protected EditText line2Field;
    protected EditText cityField;
    protected EditText stateField;
    protected EditText zipField;
    /**
     * Visible from submit until the request answers; saveAddress checks it to refuse a second
     * submit.
     */
    private View loadingSpinner;

    abstract protected UserAddressRequest createRequest(Context context,
                                                        Account account,
                                                        Address address,
                                                        RequestCallbacks.ResponseListener<Void> responseListener);
    abstract protected Address getAddress();
    abstract protected void trackSave(boolean finished);
    abstract protected int getSaveButtonTextRes();
    abstract protected int getNetworkErrorRes();
    abstract protected int getTitleRes();

    /**
     * Called on every load result, including null, before populateFields; UpdateAddressActivity
     * uses it to find its target address.
     */
    protected void onAddressLoaded() {
    }

    protected void populateFields() {

    }

    /**
     * Called in onCreate before the loader starts, so values read here are set before the first
     * onAddressLoaded.
     */
    protected void readIntentExtras() {

    }

    private void saveAddress() {
        if (accountData == null) {
            return;
        }

        Account account = accountData.getAccount();
        if (account == null) {
            return;
        }

        // Text is taken as typed, without trimming, so a field holding only spaces passes the
        // emptiness checks below.
        String name = nameField.getText().toString();
        String line1 = line1Field.getText().toString();
        String line2 = line2Field.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();
        String zip = zipField.getText().toString();

        // Checks run in form order and stop at the first empty field; line two is optional. Every
        // message is anchored on the name field.
        if (TextUtils.isEmpty(name)) {
            SnackbarUtils.show(this, nameField, R.string.address_name_missing);
            return;
        }

        if (TextUtils.isEmpty(line1)) {
            SnackbarUtils.show(this, nameField, R.string.address_line_one_missing);
            return;
        }

        if (TextUtils.isEmpty(city)) {
            SnackbarUtils.show(this, nameField, R.string.city_missing);
            return;
        }

        if (TextUtils.isEmpty(state)) {
            SnackbarUtils.show(this, nameField, R.string.state_missing);
            return;
        }

        if (TextUtils.isEmpty(zip)) {
            SnackbarUtils.show(this, nameField, R.string.zip_code_missing);
            return;
        }

        // In UpdateAddressActivity this is the object from the loaded address list, so the setters
        // below modify that same object.
        Address address = getAddress();
        if (address == null) {
            return;
        }

        address.setAddressName(name);
        address.setAddressLine1(line1);
        address.setAddressLine2(line2);
        address.setCity(city);
        address.setState(state);
        address.setZipCode(zip);

        // A pending request blocks a second submit, though the typed values have already been
        // copied into the address by this point.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        UserAddressRequest request = createRequest(
                appContext,
                account,
                address,
                new RequestCallbacks.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError e) {
                        // The spinner is hidden on any error, which allows saving again. A
                        // token-expiry error shows no snackbar here; every other error shows the
                        // subclass's network error text.
                        trackSave(false);
                        hideLoading();

                        if (!(e instanceof RxUserTokenExpiredException)) {
                            SnackbarUtils.show(EditAddressActivity.this, nameField, getNetworkErrorRes());
                        }
                    }

                    @Override
                    public void onSuccess(Void body) {
                        trackSave(true);
                        hideLoading();
                        finish();
                    }
                });
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    private void applySaveButtonTint() {
        // No tint while the theme colour is null; the tint is tried again after each load result.
        Integer color = ThemeColors.getInstance().getPrimaryColor();
        if (color == null) {
            return;
        }

        saveButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    protected void hideLoading() {
        // INVISIBLE keeps the spinner's space in the layout.
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getTitleRes());

        nameField = findViewById(R.id.address_name);
        line1Field = findViewById(R.id.address_line_one);
        line2Field = findViewById(R.id.address_line_two);
        cityField = findViewById(R.id.city);
        stateField = findViewById(R.id.state);
        zipField = findViewById(R.id.zip_code);
        saveButton = findViewById(R.id.edit_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        applySaveButtonTint();

        // Extras are read before the loader starts, so onAddressLoaded can rely on them.
        readIntentExtras();

        saveButton.setText(getSaveButtonTextRes());
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        // The back arrow finishes the form and discards anything typed.
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

            // Loader ID 0; the loader's result fills accountData and drives the form.
            getSupportLoaderManager().initLoader(
                0,
                null,
                new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
                    @Override
                    public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
                        return new RxDataLoader(appContext);
                    }

                    @Override
                    public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult data) {
                        // onAddressLoaded runs even for a null result so subclasses can reset
                        // their state; everything after it is skipped for null.
                        accountData = data;

                        onAddressLoaded();

                        if (data == null) {
                            return;
                        }

                        applySaveButtonTint();

                        // Without an account there is nothing to save against, so the form closes.
                        if (data.getAccount() == null) {
                            finish();
                            return;
                        }

                        populateFields();
                    }

                    // A reset leaves accountData as it was.
                    @Override
                    public void onLoaderReset(Loader<AccountLoadResult> loader) {
                        // Intentionally left empty
                    }
                });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_edit_address;
    }
}
