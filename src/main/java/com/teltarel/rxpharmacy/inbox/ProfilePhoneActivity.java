package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.PatientProfileRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.SendVerifyPhoneCodeRequest;
import com.teltarel.rxpharmacy.network.UserDataRefreshRequest;
import com.teltarel.rxpharmacy.network.VerifyPhoneCodeRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ActionName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.ProfileContext;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

/**
 * Two-step screen: the user enters a phone number, which is saved to the patient profile, then
 * enters the code sent to that number. The step field picks which input and handler are active.
 */
public class ProfilePhoneActivity extends AppCompatActivity {

    /**
     * Intent extra key for the id of the profile whose phone is verified; set by start() and read
     * in readIntentExtras().
     */
    private static final String KEY_PROFILE_ID = "rxpharmacy.inbox.phone.PROFILE_ID";
    private static final int STEP_PHONE_NUMBER_INPUT = 0;
    private static final int STEP_VERIFICATION_CODE_INPUT = 1;

    private Context appContext;
    private Account account;

    private ProfileContext profileContext;
    private LocationContext locationContext;

    private PhoneNumberFormattingTextWatcher phoneWatcher;

    private AlertDialog dialog;

    private String profileId;
    private PharmacyInfo pharmacy;
    private PatientProfile patientProfile;
    private int step;

    // Views that show a different layout depending on the step
    private TextView phoneNumberView;
    private TextView promptView;
    private EditText inputField;
    private TextInputLayout inputContainer;

    // Buttons
    private FloatingActionButton nextButton;
    private View resendButton;

    private String formattedPhone;

    private View loadingSpinner;

    /**
     * Status bar falls back to a fixed gray when the theme has no dark color; the buttons keep
     * their layout tint when there is no primary color.
     */
    private void applyThemeColors() {
        Integer darkColor = ThemeColors.getInstance().getDarkColor();
        if (darkColor == null) {
            darkColor = getResources().getColor(R.color.darker_gray);
        }
        getWindow().setStatusBarColor(darkColor);

        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (primaryColor == null) {
            return;
        }
        ColorStateList colorList = ColorStateList.valueOf(primaryColor);
        nextButton.setBackgroundTintList(colorList);
        resendButton.setBackgroundTintList(colorList);
    }

    /**
     * Does nothing when the profile id is null or empty or the activity is null, so the screen
     * never opens without a profile to look up.
     */
    public static void start(Activity activity, String profileId) {
        if(TextUtils.isEmpty(profileId)||(activity==null)){
            return;
        }
        Intent intent = new Intent(activity,ProfilePhoneActivity.class);
        intent.putExtra(KEY_PROFILE_ID, profileId);
        activity.startActivity(intent);
    }

    private void clearDialog(){
        dialog = null;
    }

    /**
     * Called when the 'Next' button is tapped. Submits the input of the current step.
     */
    private void onNextClicked() {
        ActionName actionName = null;
        switch(step){
            case STEP_PHONE_NUMBER_INPUT:
                actionName = ActionName.PHONE_NUMBER_NEXT;
                // Passing null makes requestPhoneVerification read the number from the input
                // field.
                requestPhoneVerification(null);
                break;

            case STEP_VERIFICATION_CODE_INPUT:
                actionName = ActionName.PHONE_CODE_NEXT;
                submitVerificationCode();
        }
        if(actionName != null){
            SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                    actionName,
                    profileContext,
                    locationContext);
        }
    }

    /**
     * Called when the resend button is tapped.
     */
    private void onResendClicked() {
        SnowplowAnalyticsTracker.getInstance().trackUnstructuredWithContexts(
                ActionName.PHONE_CODE_RESEND,
                profileContext,
                locationContext);
        // True so the user sees a confirmation once the new code has been sent.
        requestVerificationCode(true);
    }

    private void readIntentExtras(){
        Intent intent = getIntent();
        if(intent == null){
            return;
        }
        profileId = intent.getStringExtra(KEY_PROFILE_ID);
    }

    /**
     * Save the user's phone number to the patient profile. When the profile has been saved, the
     * user data is refreshed and a verification code is requested.
     */
    private void requestPhoneVerification(String unformattedPhoneNumber) {
        if((pharmacy ==null)||(patientProfile ==null)||(account==null)){
            return;
        }

        // Fall back to the text entered in the input field
        if(TextUtils.isEmpty(unformattedPhoneNumber)){
            unformattedPhoneNumber = inputField.getText().toString();
        }

        // Clear any previously formatted number
        formattedPhone = null;

        // Make sure the phone number text field has content before attempting anything
        if(TextUtils.isEmpty(unformattedPhoneNumber)){
            phoneNumberView.setText(null);
            showMessage(R.string.phone_number_empty);
            return;
        }

        // Format the phone number
        String phoneCountry = Locale.US.getCountry();
        formattedPhone = PhoneNumberUtils.formatNumber(unformattedPhoneNumber, phoneCountry);
        // The formatter returns null for a number it cannot format, which is then used as typed
        if(formattedPhone==null){
            formattedPhone = unformattedPhoneNumber;
        }

        // Update the display
        phoneNumberView.setText(formattedPhone);

        // Save the new number to the patient profile
        patientProfile.setPhoneNumber(formattedPhone);

        // If a request is in progress, do nothing
        if(loadingSpinner.getVisibility()==View.VISIBLE){
            return;
        }

        // Show the progress status indicator
        loadingSpinner.setVisibility(View.VISIBLE);

        // Create the context for event tracking
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(patientProfile.getId());
        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(patientProfile.getLocationId());

        // Create the request
        PatientProfileRequest request = new PatientProfileRequest(
                this,
                account,
                patientProfile,
                new BaseJsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);
                        // Display an error dialog box
                        showNetworkError();

                        // Failures record an action start with no matching end; only success
                        // records the end.
                        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(
                                TrackingEvent.UPDATE_PROFILE_PHONE,
                                profileContext, locationContext);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);

                        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(
                                TrackingEvent.UPDATE_PROFILE_PHONE,
                                profileContext, locationContext);

                        // The chain runs save profile, then refresh user data, then send the code.
                        // The spinner is hidden before this call, otherwise its busy check would
                        // stop the chain.
                        refreshUserData();
                    }
                });

        // Submit the request
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Send a verification code to the user's phone.
     * <p/>
     * This method may be called automatically, without the user pressing a button
     *
     * @param showResultMessageDialog
     *          True if a message should be shown once the code has been sent.
     */
    private void requestVerificationCode(final boolean showResultMessageDialog) {
        if((pharmacy==null)||(patientProfile==null)||(account==null)){
            return;
        }

        // Nothing to send a code to until a number has been saved on the profile.
        if(TextUtils.isEmpty(patientProfile.getPhoneNumber())){
            return;
        }

        // If a request is in progress, do nothing
        if(loadingSpinner.getVisibility()==View.VISIBLE){
            return;
        }

        // Show the progress status indicator
        loadingSpinner.setVisibility(View.VISIBLE);

        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(patientProfile.getId());
        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(patientProfile.getLocationId());

        // Create the request
        SendVerifyPhoneCodeRequest request = new SendVerifyPhoneCodeRequest(
                this,
                account,
                patientProfile,
                new BaseJsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);
                        // Display an error dialog box
                        showNetworkError();

                        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(
                                TrackingEvent.SEND_PHONE_CODE,
                                profileContext, locationContext);
                    }

                    @Override
                    public void onSuccess(Void response) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);
                        // Display the verification code input field
                        setStep(STEP_VERIFICATION_CODE_INPUT);

                        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(
                                TrackingEvent.SEND_PHONE_CODE,
                                profileContext, locationContext);

                        if(showResultMessageDialog){
                            showMessage(R.string.new_code_sent);
                        }
                    }
                });

        // Submit the request
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Show a dialog box when an error occurs. The specified title and message will be displayed
     * to the user.
     *
     * @param title
     *          The title. This parameter must be a string resource.
     * @param message
     *          The message. This parameter must be a string resource.
     */
    private void showErrorDialog(int title, int message) {
        if(isFinishing()){
            return;
        }
        if((dialog != null)&&dialog.isShowing()){
            return;
        }

        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this,
                        android.R.style.Theme_Material_Light_Dialog);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dismissal paths clear the field so the next error can show a
                        // dialog.
                        clearDialog();
                    }
                });

        dialog = alertDialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                clearDialog();
            }
        });
        dialog.show();
    }

    /**
     * Display the network failure error dialog to the user. This method should be used anytime a
     * server request fails or the system detects that the network connection isn't available.
     */
    private void showNetworkError(){
        showErrorDialog(R.string.generic_network_failure_title, R.string.generic_network_failure_message);
    }

    /**
     * Change the step that is currently being viewed. Calling this method may change the Views
     * displayed on the screen and the input fields that are being shown.
     *
     * @param step
     *          The step being displayed.
     */
    private void setStep(int step) {
        boolean stepHasChanged = (step != this.step);
        this.step = step;

        inputField.setText("");

        // Configure the input field
        inputField.removeTextChangedListener(phoneWatcher);

        // Set the defaults
        int promptTextResId = 0;
        int hiddenElementsVisibility = View.GONE;
        int inputHintResId = 0;
        int inputTypeFlags = InputType.TYPE_CLASS_TEXT;
        boolean enablePhoneNumberProcessing = false;
        InputFilter[] inputFilters = new InputFilter[]{};

        switch(step){
            case STEP_PHONE_NUMBER_INPUT:
                promptTextResId = R.string.phone_number_prompt;
                inputHintResId = R.string.phone_number_label;
                inputTypeFlags = InputType.TYPE_CLASS_PHONE;
                enablePhoneNumberProcessing = true;
                break;

            case STEP_VERIFICATION_CODE_INPUT:
                promptTextResId = R.string.phone_verification_code_prompt;
                hiddenElementsVisibility = View.VISIBLE;
                inputHintResId = R.string.verification_code;
                inputTypeFlags = InputType.TYPE_CLASS_NUMBER;
                break;

        }

        // Set the prompt text
        if(promptTextResId == 0){
            promptView.setText("");
        }else{
            promptView.setText(promptTextResId);
        }

        // Set the input hint
        String inputHint = (inputHintResId > 0) ? getString(inputHintResId) : "";

        // Set the visibility of hidden elements
        phoneNumberView.setVisibility(hiddenElementsVisibility);
        resendButton.setVisibility(hiddenElementsVisibility);

        inputField.setInputType(inputTypeFlags);
        inputContainer.setHint(inputHint);

        if(enablePhoneNumberProcessing){
            inputField.addTextChangedListener(phoneWatcher);
            // The 14-character cap fits a formatted US number, for example "(555) 123-4567".
            inputFilters = new InputFilter[] {
                    new InputFilter.LengthFilter(14),
            };
        }

        inputField.setFilters(inputFilters);
        if(stepHasChanged){
            trackPage();
        }
    }

    /**
     * Display a message to the user.
     *
     * @param message
     *          String resource to display.
     */
    private void showMessage(int message){
        // loadingSpinner doubles as the snackbar anchor view; without it nothing is shown.
        if(loadingSpinner==null){
            return;
        }
        SnackbarUtils.showSnackbar(this, loadingSpinner, message);
    }

    /**
     * Track the current page view.
     */
    private void trackPage(){
        PageName pageName = null;
        switch(step){
            case STEP_PHONE_NUMBER_INPUT:
                pageName = PageName.PAGE_INBOX_PROFILE_PHONE_NUMBER;
                break;
            case STEP_VERIFICATION_CODE_INPUT:
                pageName = PageName.PAGE_INBOX_PROFILE_PHONE_CODE;
                break;
        }

        if(pageName != null){
            SnowplowAnalyticsTracker.getInstance().trackPageView(pageName);
        }
    }

    /**
     * Refresh the user's data, then request a verification code.
     */
    private void refreshUserData(){
        if((pharmacy ==null)||(patientProfile ==null)||(account==null)){
            return;
        }

        // If a request is in progress, do nothing
        if(loadingSpinner.getVisibility()==View.VISIBLE){
            return;
        }

        // Show the progress status indicator
        loadingSpinner.setVisibility(View.VISIBLE);

        // Create the request
        UserDataRefreshRequest request = new UserDataRefreshRequest(
                this,
                account,
                new BaseJsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);
                        // Display an error dialog box
                        showNetworkError();
                    }

                    @Override
                    public void onSuccess(Void response) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);

                        // False because this send is automatic, not a user resend.
                        requestVerificationCode(false);
                    }
                },
                false);

        // Submit the request
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Submit a code to the server to complete verification steps with the patient.
     */
    @SuppressWarnings("ConstantConditions")
    private void submitVerificationCode() {
        if((pharmacy==null)||(patientProfile==null)||(account==null)){
            return;
        }

        // Get the verification code text
        String codeText = inputField.getText().toString();

        // Make sure the verification code text field has content before attempting anything
        if(TextUtils.isEmpty(codeText)){
            showErrorDialog(
                    R.string.verify_phone_code_empty_title,
                    R.string.verify_phone_code_empty_message);
            return;
        }

        // Integer.valueOf throws NumberFormatException for non-digits or values past the int
        // range, a code the server would refuse as well; it never returns null.
        Integer code;
        try{
            code = Integer.valueOf(codeText);
        }catch(NumberFormatException e){
            showErrorDialog(
                    R.string.verify_phone_failure_title,
                    R.string.verify_phone_failure_message);
            return;
        }
        if(code==null){
            return;
        }

        // If a request is in progress, do nothing
        if(loadingSpinner.getVisibility()==View.VISIBLE){
            return;
        }

        // Show the progress status indicator
        loadingSpinner.setVisibility(View.VISIBLE);

        // Create the context for event tracking
        final ProfileContext profileContext = new ProfileContext();
        profileContext.setProfileId(patientProfile.getId());
        final LocationContext locationContext = new LocationContext();
        locationContext.setLocationId(patientProfile.getLocationId());

        // Create the request
        VerifyPhoneCodeRequest request = new VerifyPhoneCodeRequest(
                this,
                account,
                patientProfile,
                code,
                new BaseJsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);
                        // Display an error dialog box
                        showErrorDialog(
                                R.string.verify_phone_failure_title,
                                R.string.verify_phone_failure_message);

                        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(
                                TrackingEvent.VERIFY_PHONE_CODE,
                                profileContext, locationContext);
                    }

                    @Override
                    public void onSuccess(Void response) {
                        // Hide the loading status indicator
                        loadingSpinner.setVisibility(View.GONE);

                        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(
                                TrackingEvent.VERIFY_PHONE_CODE,
                                profileContext, locationContext);
                    }
                });

        // Submit the request
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_phone);
        appContext = getApplicationContext();

        // Find all views
        nextButton = findViewById(R.id.next_fab);
        loadingSpinner = findViewById(R.id.loading_spinner);
        promptView = findViewById(R.id.prompt);
        inputField = findViewById(R.id.input);
        inputContainer = findViewById(R.id.input_container);
        phoneNumberView = findViewById(R.id.verification_phone_number);
        resendButton = findViewById(R.id.resend_verification_code_button);

        profileContext = new ProfileContext();
        locationContext = new LocationContext();

        readIntentExtras();

        // Set colors to match the rest of the app
        applyThemeColors();

        // Prepare phone number formatting
        phoneWatcher = new PhoneNumberFormattingTextWatcher();
        setStep(STEP_PHONE_NUMBER_INPUT);

        // Set up click listeners
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNextClicked();
                    }
                });
        resendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResendClicked();
                    }
                });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult data) {
                pharmacy = data.getPharmacyInfo();
                if(pharmacy ==null){
                    finish();
                    return;
                }

                // Load the patient profile
                patientProfile = CollectionUtils.findProfile(data, profileId);
                if(patientProfile ==null){
                    finish();
                    return;
                }
                profileContext.setProfileId(patientProfile.getId());
                locationContext.setLocationId(patientProfile.getLocationId());

                // Make sure the profile is not already verified
                String phone = patientProfile.getPhoneNumber();
                boolean phoneVerified = patientProfile.isPhoneVerified();
                // An already verified phone closes the screen. There is no return here, so the
                // account is still assigned after finish().
                if(!TextUtils.isEmpty(phone)&&phoneVerified){
                    finish();
                }

                // Load the account
                account = data.getAccount();
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak the destroyed screen's window
        if(dialog!=null){
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
