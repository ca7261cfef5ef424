/*
 * Runs a phone-first sign-up and sign-in flow on one screen, reusing a single input field across
 * seven steps. onCreate finds the views, wires the buttons and starts a loader. If the loader
 * returns a signed-in account, the screen either asks for HIPAA consent or refreshes user data and
 * closes. Otherwise the user moves through the steps: a phone check leads either to a verification
 * code, then an email, then a new password, or to a password login, from which a reset branch
 * sends a code and then sets a new password. Each submit builds a request from the session's
 * pharmacy id and the token returned by the phone check, queues it on RxRequestQueue and calls
 * setStep on success, so the phone check must succeed before any later step can send anything.
 */
package com.teltarel.rxpharmacy.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.LoginResult;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.HipaaPolicy;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.db.asynctask.SaveSessionTask;
import com.teltarel.rxpharmacy.db.asynctask.SignOutTask;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.CheckPhoneRequest;
import com.teltarel.rxpharmacy.network.HipaaConsentRequest;
import com.teltarel.rxpharmacy.network.HipaaPolicyRequest;
import com.teltarel.rxpharmacy.network.LoginRequest;
import com.teltarel.rxpharmacy.network.PasswordResetRequest;
import com.teltarel.rxpharmacy.network.PasswordTokenVerifyRequest;
import com.teltarel.rxpharmacy.network.PhoneVerifyRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.network.UpdateEmailRequest;
import com.teltarel.rxpharmacy.network.UpdatePasswordRequest;
import com.teltarel.rxpharmacy.network.CreatePasswordRequest;
import com.teltarel.rxpharmacy.network.UserDataRefreshRequest;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.teltarel.rxpharmacy.tracking.events.AddPhoneContext;
import com.teltarel.rxpharmacy.tracking.events.EmailRegistrationContext;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

/**
 * All flow state lives in this activity's fields, and the step value decides what onNextClicked
 * and onResendClicked do, which views setStep shows and which page trackPage records.
 */
public class PhoneRegistrationActivity extends AppCompatActivity {
    /**
     * Sign-up moves through steps 0, 1, 2 and 3; an existing account moves from 0 to 4; the reset
     * branch goes from 4 through 5 to 6. setStep is the only place that assigns the step.
     */
    private static final int STEP_ENTER_PHONE_NUMBER = 0;
    private static final int STEP_ENTER_VERIFICATION_CODE = 1;
    private static final int STEP_ADD_EMAIL = 2;
    private static final int STEP_CREATE_PASSWORD = 3;
    private static final int STEP_ENTER_PASSWORD = 4;
    private static final int STEP_ENTER_PASSWORD_RESET_VERIFICATION_CODE = 5;
    private static final int STEP_RESET_PASSWORD = 6;

    /**
     * Tracks whether the show-password toggle currently shows plain text; only
     * togglePasswordVisibility flips it.
     */
    private boolean passwordVisible;
    /**
     * Only setStep sets this, and only for the create-password and reset-password steps; while it
     * is true, the text watcher re-runs checkPassword on every edit so the requirement rows
     * recolour as the user types.
     */
    private boolean checkPasswordAsTyped;
    private Context appContext;
    /**
     * Pharmacy info from the loader. Every request needs its pharmacy id, so the submit and send
     * methods return without doing anything while it is null.
     */
    private PharmacyInfo session;
    /**
     * Set by the loader. A non-null value means a signed-in account, and the loader callback then
     * skips the step flow.
     */
    private com.teltarel.rxpharmacy.data.Account account;
    /**
     * Kept so that startSaveSession can refuse to start a second save while this one has not
     * finished.
     */
    private SaveSessionTask saveSessionTask;
    /**
     * Non-null only between startSignOut and the loader delivery that finds no account; it both
     * blocks repeat sign-outs and tells the loader callback to reset the screen.
     */
    private SignOutTask signOutTask;
    /**
     * Formatted number from submitPhoneNumber, reused by the resend link and sent again with the
     * create-password and login requests.
     */
    private String phoneNumber;
    /**
     * Set only by submitEmail. On the direct login path, where no email is entered, it stays null
     * when sent with the login request.
     */
    private String email;
    /**
     * Saved by submitPasswordResetCode because setStep clears the field, and UpdatePasswordRequest
     * needs the code again on the next step.
     */
    private String verificationCode;

    /**
     * Starts at the default 0, which equals STEP_ENTER_PHONE_NUMBER, so the first setStep in
     * onCreate sees no change and tracks no page; onResume records that first page instead.
     */
    private int step;
    /**
     * Each dialog field is non-null only while its dialog is up. The show methods use it to avoid
     * stacking a second copy, and the button and cancel callbacks set it back to null.
     */
    private AlertDialog errorDialog;
    private AlertDialog termsDialog;
    private AlertDialog hipaaDialog;
    private FloatingActionButton nextButton;
    private View loadingSpinner;
    private TextView promptView;
    private EditText inputField;
    private TextInputLayout inputContainer;
    private TextView phoneNumberView;
    private View resendCodeView;
    private View termsDisclaimerView;
    private View termsButton;
    private View forgotPasswordView;
    private View showPasswordButton;
    private CheckBox showPasswordBox;
    private View characterRow;
    private View capitalRow;
    private View numberRow;
    private ImageView characterIcon;
    private ImageView capitalIcon;
    private ImageView numberIcon;
    private TextView characterText;
    private TextView capitalText;
    private TextView numberText;

    /**
     * Result of the phone check. isNewAccount and isExistingAccount choose the next step, and its
     * token authenticates every later request, so every step after the phone step needs it to be
     * non-null.
     */
    private LoginResult phoneCodeInfo;
    /**
     * Cached once fetched, so requestHipaaNotice later shows it without a network request, and the
     * accept button sends this policy's id.
     */
    private HipaaPolicy hipaaNotice;

    /**
     * Back moves the whole task to the background and does not finish the activity, so the current
     * step and its field values remain when the user comes back.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phone_registration);
        appContext = getApplicationContext();
        // Only debug builds override the requested orientation, setting it to unspecified so the
        // screen can rotate freely.
        boolean isDebugBuild = BuildUtils.isDebugBuild(getApplicationContext());
        if (isDebugBuild) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        final int statusBarColor = getResources().getColor(R.color.darker_gray);
        getWindow().setStatusBarColor(statusBarColor);

        nextButton = findViewById(R.id.next_fab);
        loadingSpinner = findViewById(R.id.loading_spinner);
        promptView = findViewById(R.id.prompt);
        inputField = findViewById(R.id.input);
        inputContainer = findViewById(R.id.input_container);
        phoneNumberView = findViewById(R.id.verification_phone_number);
        resendCodeView = findViewById(R.id.resend_verification_code_button);
        termsDisclaimerView = findViewById(R.id.terms_disclaimer);
        termsButton = findViewById(R.id.terms_button);
        forgotPasswordView = findViewById(R.id.forgot_password);
        showPasswordButton = findViewById(R.id.show_button);
        showPasswordBox = findViewById(R.id.show_box);
        characterRow = findViewById(R.id.characters_row);
        capitalRow = findViewById(R.id.capital_row);
        numberRow = findViewById(R.id.number_row);
        characterIcon = findViewById(R.id.character_icon);
        characterText = findViewById(R.id.character_text);
        capitalIcon = findViewById(R.id.capital_icon);
        capitalText = findViewById(R.id.capital_text);
        numberIcon = findViewById(R.id.number_icon);
        numberText = findViewById(R.id.number_text);

        // setStep has to run after every findViewById above, because it sets the text, visibility
        // or input type of nearly all of these views.
        setStep(STEP_ENTER_PHONE_NUMBER);
        passwordVisible = false;

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        // Forgot password sends a reset code; the resend link is handled by onResendClicked,
        // which chooses by step.
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPasswordResetCode(false);
            }
        });
        resendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClicked();
            }
        });
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
        termsDisclaimerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsOfService();
            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsOfService();
            }
        });
        // Uses onTextChanged to recolour the requirement rows live; the result of checkPassword is
        // ignored here, and only createPassword and submitPasswordResetPassword act on it.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkPasswordAsTyped) {
                    checkPassword(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        });

        // Loader id 0 with RxDataLoader supplies the stored pharmacy info and account. A loader
        // can deliver more than once, so every branch of onLoadFinished has to cope with running
        // again on new data.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult accountLoadResult) {
                // With no pharmacy info no request can be built, so the screen closes right away.
                session = accountLoadResult.getPharmacyInfo();
                if (session == null) {
                    finish();
                    return;
                }
                account = accountLoadResult.getAccount();
                // The profile and the notification tag are set on every delivery; when signed out,
                // the tag is given a null account id.
                SnowplowAnalyticsTracker.getInstance().trackProfile(account);
                NotificationHelper.setTag("AccountId", account == null ? null : account.getAccountId());

                if (account != null) {
                    // A signed-in account bypasses the steps: consent is requested first if the
                    // account needs it, otherwise user data is refreshed and the activity
                    // finishes.
                    if (account.shouldPromptHipaaConsent()) {
                        requestHipaaNotice();
                    } else {
                        finishRegistration();
                    }
                } else {
                    // signOutTask is only set by startSignOut, which runs after the HIPAA dialog is
                    // cancelled. When the reload then finds no account, the flow resets to the
                    // phone step and the app goes to the background.
                    if (signOutTask != null) {
                        // Hides the spinner that startSignOut showed; when no sign-out is pending,
                        // a delivery with no account changes nothing on screen.
                        loadingSpinner.setVisibility(View.GONE);
                        signOutTask = null;
                        setStep(STEP_ENTER_PHONE_NUMBER);
                        moveTaskToBack(true);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {
                // No-op
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setStep only tracks a page when the step actually changes, so this call records the
        // current step each time the screen returns to the foreground, including the first phone
        // step.
        trackPage();
    }

    private void onPasswordSubmitted() {
        String password = inputField.getText().toString();
        sendPassword(password);
    }

    private void onNextClicked() {
        // Next means something different for each step. The two new-password steps also call
        // startSaveSession right after queuing their request, without waiting for its result; the
        // guards in startSaveSession stop repeated saves.
        switch (step) {
            case STEP_ENTER_VERIFICATION_CODE:
                submitVerifyCode();
                break;
            case STEP_ENTER_PHONE_NUMBER:
                submitPhoneNumber(null, false);
                break;
            case STEP_ADD_EMAIL:
                submitEmail();
                break;
            case STEP_CREATE_PASSWORD:
                createPassword();
                startSaveSession();
                break;
            case STEP_ENTER_PASSWORD:
                onPasswordSubmitted();
                break;
            case STEP_ENTER_PASSWORD_RESET_VERIFICATION_CODE:
                submitPasswordResetCode();
                break;
            case STEP_RESET_PASSWORD:
                submitPasswordResetPassword();
                startSaveSession();
                break;
        }
    }

    private void resendPasswordResetCode() {
        sendPasswordResetCode(true);
    }

    private void onResendClicked() {
        // setStep gives the resend link the same visibility as the phone label, so it only shows
        // on the two code steps, and on any other step this switch does nothing.
        switch (step) {
            case STEP_ENTER_VERIFICATION_CODE:
                resubmitPhoneNumber();
                break;
            case STEP_ENTER_PASSWORD_RESET_VERIFICATION_CODE:
                resendPasswordResetCode();
                break;
        }
    }

    /**
     * Passes the stored formatted number, because the field now holds the typed code. isResend
     * makes the phone check track as a resend, skips the invalid-number dialog and shows a
     * new-code snackbar on success.
     */
    private void resubmitPhoneNumber() {
        submitPhoneNumber(phoneNumber, true);
    }

    /**
     * Requires at least 6 characters, an uppercase letter and a digit, and recolours each
     * requirement row as a side effect. Example: "abc12" fails length (5) and capital but passes
     * number, while "Abc123" passes all three and returns true. Empty input turns all three rows
     * red and returns false.
     */
    private boolean checkPassword(String string) {
        boolean blankString = TextUtils.isEmpty(string);
        if (blankString) {
            updateCharacterRequirement(false);
            updateCapitalRequirement(false);
            updateNumberRequirement(false);
            return false;
        }
        boolean invalidLength = string.length() < 6;

        boolean foundCapital = false;
        boolean foundNumber = false;
        for (char c : string.toCharArray()) {
            // isAlphabetic with isUpperCase also counts non-Latin uppercase letters, and isDigit
            // accepts any Unicode decimal digit, not just 0 to 9.
            if (Character.isAlphabetic(c) && Character.isUpperCase(c)) {
                foundCapital = true;
            } else if (Character.isDigit(c)) {
                foundNumber = true;
            }
        }

        updateCharacterRequirement(!invalidLength);
        updateCapitalRequirement(foundCapital);
        updateNumberRequirement(foundNumber);

        return !invalidLength && foundCapital && foundNumber;
    }

    private void updateCharacterRequirement(boolean satisfied) {
        setRequirementState(satisfied, characterIcon, characterText);
    }

    private void updateCapitalRequirement(boolean satisfied) {
        setRequirementState(satisfied, capitalIcon, capitalText);
    }

    private void updateNumberRequirement(boolean satisfied) {
        setRequirementState(satisfied, numberIcon, numberText);
    }

    /**
     * A satisfied rule shows the done icon in green and an unmet rule shows the clear icon in the
     * error colour; the icon tint and the label text always get the same colour.
     */
    private void setRequirementState(boolean satisfied, ImageView icon, TextView text) {
        int colorID = satisfied ? R.color.form_green : R.color.form_error;
        int color = getResources().getColor(colorID);
        int imageID = satisfied ? R.drawable.vector_icon_done_black : R.drawable.vector_icon_clear_black;
        icon.setImageResource(imageID);
        icon.setColorFilter(color);
        text.setTextColor(color);
    }

    private void showSnackbar(int stringID) {
        // The spinner view is the snackbar's anchor, so nothing is shown if it was never found.
        if (loadingSpinner == null) {
            return;
        }
        SnackbarUtils.show(this, loadingSpinner, stringID);
    }

    /**
     * Only one sign-out runs at a time. The loader callback clears signOutTask once the account
     * reload finds no account.
     */
    private void startSignOut() {
        if (signOutTask != null) {
            return;
        }
        // The spinner stays visible until the loader callback sees no account and hides it.
        loadingSpinner.setVisibility(View.VISIBLE);
        signOutTask = new SignOutTask(getApplicationContext());
        signOutTask.start();
    }

    /**
     * Refreshes user data for the signed-in account, then closes the activity whether the refresh
     * fails or succeeds. Only success also starts the conversations fetch.
     */
    private void finishRegistration() {
        if (account == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        UserDataRefreshRequest request = new UserDataRefreshRequest(this, account, new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onSuccess(Void response) {
                loadingSpinner.setVisibility(View.GONE);
                GetConversationsIntentService.start(appContext);
                finish();
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    private void submitEmail() {
        // The fields are copied to locals so the null checks and the request use the same values.
        final PharmacyInfo pharmacyInfo = session;
        final LoginResult codeInfo = phoneCodeInfo;
        if (pharmacyInfo == null || codeInfo == null) {
            return;
        }

        email = inputField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showSnackbar(R.string.email_empty);
            return;
        }

        // Puts the email into the label that otherwise shows the phone number; that label is only
        // visible on the code steps.
        phoneNumberView.setText(email);

        final EmailRegistrationContext context = new EmailRegistrationContext();

        loadingSpinner.setVisibility(View.VISIBLE);

        UpdateEmailRequest request = new UpdateEmailRequest(appContext, pharmacyInfo.getPharmacyId(),
                codeInfo.getToken(), email, new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse == null) {
                    context.setEmailExists(false);
                    // Throughout this class, failed attempts are recorded with trackActionStart
                    // and completed ones with trackActionEnd.
                    SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvent.ADD_EMAIL, context);
                    showNetworkError();
                } else {
                    // HTTP 409 means the email already belongs to an account, so the flow switches
                    // to the password step to log in, and this is tracked as a completed action
                    // with emailExists true. Any other status shows the generic failure snackbar.
                    final boolean emailExists = errorResponse.statusCode == 409;
                    context.setEmailExists(emailExists);
                    if (emailExists) {
                        setStep(STEP_ENTER_PASSWORD);
                        SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.ADD_EMAIL, context);
                    } else {
                        SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(TrackingEvent.ADD_EMAIL, context);
                        showSnackbar(R.string.register_email_failure);
                    }
                }
            }

            @Override
            public void onSuccess(Void response) {
                context.setEmailExists(false);
                SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(TrackingEvent.ADD_EMAIL, context);
                loadingSpinner.setVisibility(View.GONE);
                // A new email moves on to creating a password; the phone check token still
                // authorises that request.
                setStep(STEP_CREATE_PASSWORD);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    private void setStep(int newStep) {
        // Records whether the step really changed before overwriting it, so that trackPage runs
        // only for real transitions.
        final boolean didChange = newStep != step;
        step = newStep;

        // The text is cleared while the old step's live-check flag is still set, so leaving a
        // password step runs checkPassword once on empty text and turns all rows red.
        inputField.setText("");
        checkPasswordAsTyped = false;

        // Defaults used by any step that does not override them: no prompt, the password hint,
        // plain text and every helper view hidden. The two new-password steps rely on the default
        // password hint.
        int promptResource = 0;
        int labelResource = R.string.password;
        int phoneVisibility = View.GONE;
        int requirementVisibility = View.GONE;
        int forgotVisibility = View.GONE;
        int showButtonVisibility = View.GONE;
        int inputType = InputType.TYPE_CLASS_TEXT;

        // The two code steps share one layout, as do the two new-password steps; only the prompt
        // text tells create and reset apart.
        switch (step) {
            case STEP_ENTER_PHONE_NUMBER:
                promptResource = R.string.phone_number_prompt;
                labelResource = R.string.phone_number_label;
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case STEP_ENTER_VERIFICATION_CODE:
            case STEP_ENTER_PASSWORD_RESET_VERIFICATION_CODE:
                inputType = InputType.TYPE_CLASS_NUMBER;
                promptResource = R.string.phone_verification_code_prompt;
                labelResource = R.string.verification_code;
                phoneVisibility = View.VISIBLE;
                break;
            case STEP_RESET_PASSWORD:
            case STEP_CREATE_PASSWORD:
                checkPasswordAsTyped = true;
                if (step == STEP_CREATE_PASSWORD) {
                    promptResource = R.string.create_password_prompt;
                } else {
                    promptResource = R.string.update_password_prompt;
                }
                requirementVisibility = View.VISIBLE;
                showButtonVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case STEP_ENTER_PASSWORD:
                forgotVisibility = View.VISIBLE;
                showButtonVisibility = View.VISIBLE;
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                promptResource = R.string.enter_password_prompt;
                labelResource = R.string.password;
                break;
            case STEP_ADD_EMAIL:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                promptResource = R.string.add_email_prompt;
                labelResource = R.string.email;
                break;
            // An unknown step gets an empty hint; labelResource 0 means no label.
            default:
                labelResource = 0;
                break;
        }

        // Zero marks "no prompt". setText(int) would throw for resource id 0, so an empty string
        // is set instead.
        if (promptResource == 0) {
            promptView.setText("");
        } else {
            promptView.setText(promptResource);
        }
        // Again, a zero id turns into an empty hint rather than a resource lookup.
        final String label = labelResource > 0 ? getString(labelResource) : "";
        phoneNumberView.setVisibility(phoneVisibility);
        // The resend link follows the phone label, so both appear only on the code steps.
        resendCodeView.setVisibility(phoneVisibility);
        // The terms disclaimer and terms button share the requirement rows' visibility, so they
        // appear only on the create-password and reset-password steps.
        termsDisclaimerView.setVisibility(requirementVisibility);
        termsButton.setVisibility(requirementVisibility);
        characterRow.setVisibility(requirementVisibility);
        capitalRow.setVisibility(requirementVisibility);
        numberRow.setVisibility(requirementVisibility);
        forgotPasswordView.setVisibility(forgotVisibility);
        showPasswordButton.setVisibility(showButtonVisibility);
        // Setting the input type here makes each password step start masked, whatever the
        // show-password toggle last chose.
        inputField.setInputType(inputType);
        inputContainer.setHint(label);

        if (didChange) {
            trackPage();
        }
    }

    /**
     * Hides the requirement rows while a password request is in flight; only the error callbacks
     * show them again.
     */
    private void setRowsVisibility(int visibility) {
        characterRow.setVisibility(visibility);
        capitalRow.setVisibility(visibility);
        numberRow.setVisibility(visibility);
    }

    /**
     * Checks the password locally with checkPassword before sending, so this request only ever
     * carries a password meeting all three rules. The stored email and phone number go with it. On
     * success only the spinner hides; the step stays the same.
     */
    private void createPassword() {
        final PharmacyInfo pharmacyInfo = session;
        final LoginResult codeInfo = phoneCodeInfo;
        if (pharmacyInfo == null || codeInfo == null) {
            return;
        }

        String password = inputField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showSnackbar(R.string.empty_password);
            return;
        }

        if (!checkPassword(password)) {
            showSnackbar(R.string.invalid_password);
            return;
        }

        setRowsVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        CreatePasswordRequest request = new CreatePasswordRequest(appContext,
                pharmacyInfo.getPharmacyId(), codeInfo.getToken(), password, email, phoneNumber,
                new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.CREATE_PASSWORD);
                setRowsVisibility(View.VISIBLE);

                loadingSpinner.setVisibility(View.GONE);
                showNetworkError();
            }

            @Override
            public void onSuccess(Void response) {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.CREATE_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Sends consent for the given policy. An error caused by an expired token shows no snackbar,
     * while any other error does. Success only tracks the action, since the dialog was already
     * closed by its button.
     */
    private void acceptHipaaPolicy(HipaaPolicy policy) {
        if (account == null || policy == null) {
            return;
        }
        HipaaConsentRequest request = new HipaaConsentRequest(this, account, policy.getId(), new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.ACCEPT_HIPAA);
                if (!(error instanceof RxUserTokenExpiredException)) {
                    SnackbarUtils.show(PhoneRegistrationActivity.this, loadingSpinner, R.string.accept_hippa_failed);
                }
            }

            @Override
            public void onSuccess(Void response) {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.ACCEPT_HIPAA);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * A null or empty argument means reading the number from the input field, as on a first
     * submit; resubmitPhoneNumber passes the stored number instead.
     */
    private void submitPhoneNumber(String phoneNumberString, final boolean isResend) {
        if (session == null) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumberString)) {
            phoneNumberString = inputField.getText().toString();
        }

        // The stored number is cleared before validating, so an empty entry does not leave the
        // previous number behind for later requests.
        phoneNumber = null;
        if (TextUtils.isEmpty(phoneNumberString)) {
            phoneNumberView.setText(null);
            showSnackbar(R.string.phone_number_empty);
            return;
        }
        // The number is formatted using US rules before it is shown and sent; one the formatter
        // cannot format (it returns null) is shown and sent as typed.
        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumberString, Locale.US.getCountry());
        if (phoneNumber == null) {
            phoneNumber = phoneNumberString;
        }
        phoneNumberView.setText(phoneNumber);

        final AddPhoneContext context = new AddPhoneContext();

        loadingSpinner.setVisibility(View.VISIBLE);

        CheckPhoneRequest request = new CheckPhoneRequest(appContext, session.getPharmacyId(), phoneNumber,
                new BaseJsonRequest.ResponseListener<LoginResult>() {
            @Override
            public void onError(VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                final TrackingEvent event = isResend ? TrackingEvent.RESEND_PHONE_CODE : TrackingEvent.SUBMIT_PHONE_NUMBER;
                SnowplowAnalyticsTracker.getInstance().trackActionStartWithContexts(event, context);
                NetworkResponse errorResponse = error.networkResponse;
                // HTTP 400 on a first submit is taken as an invalid number and gets its own
                // dialog. On a resend, on another status, or with no response at all, the generic
                // network dialog is shown.
                boolean invalidPhoneNumber = !isResend && errorResponse != null && errorResponse.statusCode == 400;

                if (invalidPhoneNumber) {
                    showErrorDialog(R.string.register_phone_failure_title, R.string.register_phone_failure_message);
                } else {
                    showNetworkError();
                }
            }

            @Override
            public void onSuccess(LoginResult response) {
                phoneCodeInfo = response;
                loadingSpinner.setVisibility(View.GONE);
                // If the response marks neither a new nor an existing account, the step stays at
                // phone entry. setStep then clears the field, and since the step has not changed,
                // no page is tracked.
                int nextStep = STEP_ENTER_PHONE_NUMBER;
                if (response.isNewAccount()) {
                    nextStep = STEP_ENTER_VERIFICATION_CODE;
                    context.selectSignUp();
                } else if (response.isExistingAccount()) {
                    nextStep = STEP_ENTER_PASSWORD;
                    context.selectLogIn();
                }
                final TrackingEvent event = isResend ? TrackingEvent.RESEND_PHONE_CODE : TrackingEvent.SUBMIT_PHONE_NUMBER;
                SnowplowAnalyticsTracker.getInstance().trackActionEndWithContexts(event, context);
                setStep(nextStep);

                if (isResend) {
                    // The snackbar only confirms a resend; a first submit already shows the step
                    // change.
                    showSnackbar(R.string.new_code_sent);
                }
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * This verifies the sign-up code and leads to the add-email step. submitPasswordResetCode
     * handles the password-reset code.
     */
    private void submitVerifyCode() {
        final PharmacyInfo pharmacyInfo = session;
        final LoginResult codeInfo = phoneCodeInfo;
        if (pharmacyInfo == null || codeInfo == null) {
            return;
        }

        String code = inputField.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        PhoneVerifyRequest request = new PhoneVerifyRequest(appContext, pharmacyInfo.getPharmacyId(),
                codeInfo.getToken(), code, new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.VERIFY_PHONE_CODE);
                loadingSpinner.setVisibility(View.GONE);
                // No network response means the request got no answer and is reported as a network
                // problem; any HTTP error response is reported as a rejected code.
                boolean networkError = error.networkResponse == null;
                if (networkError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
                }
            }

            @Override
            public void onSuccess(Void response) {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.VERIFY_PHONE_CODE);
                loadingSpinner.setVisibility(View.GONE);
                setStep(STEP_ADD_EMAIL);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Mirrors submitVerifyCode but keeps the typed code in verificationCode, and success leads to
     * the reset-password step.
     */
    private void submitPasswordResetCode() {
        final PharmacyInfo pharmacyInfo = session;
        final LoginResult codeInfo = phoneCodeInfo;
        if (pharmacyInfo == null || codeInfo == null) {
            return;
        }

        verificationCode = inputField.getText().toString();
        if (TextUtils.isEmpty(verificationCode)) {
            showErrorDialog(R.string.verify_phone_code_empty_title, R.string.verify_phone_code_empty_message);
            return;
        }


        loadingSpinner.setVisibility(View.VISIBLE);

        PasswordTokenVerifyRequest request = new PasswordTokenVerifyRequest(appContext, pharmacyInfo.getPharmacyId(),
                codeInfo.getToken(), verificationCode, new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.VERIFY_PASSWORD_RESET_CODE);
                loadingSpinner.setVisibility(View.GONE);
                boolean networkError = error.networkResponse == null;
                if (networkError) {
                    showNetworkError();
                } else {
                    showErrorDialog(R.string.verify_phone_failure_title, R.string.verify_phone_failure_message);
                }
            }

            @Override
            public void onSuccess(Void response) {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.VERIFY_PASSWORD_RESET_CODE);
                loadingSpinner.setVisibility(View.GONE);
                setStep(STEP_RESET_PASSWORD);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }


    private void submitPasswordResetPassword() {
        // Needs the code saved on the previous step, since UpdatePasswordRequest sends it together
        // with the phone check token.
        if (session == null || phoneCodeInfo == null || TextUtils.isEmpty(verificationCode)) {
            return;
        }

        String password = inputField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showSnackbar(R.string.empty_password);
            return;
        }

        if (!checkPassword(password)) {
            showSnackbar(R.string.invalid_password);
            return;
        }

        // The same in-flight handling as createPassword: the rows hide, and only an error shows
        // them again.
        setRowsVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);

        UpdatePasswordRequest request = new UpdatePasswordRequest(appContext, session.getPharmacyId(), phoneCodeInfo.getToken(), password, verificationCode,
                new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.UPDATE_PASSWORD);
                setRowsVisibility(View.VISIBLE);

                loadingSpinner.setVisibility(View.GONE);
                showNetworkError();
            }

            @Override
            public void onSuccess(Void response) {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.UPDATE_PASSWORD);
                loadingSpinner.setVisibility(View.GONE);
                // After the update succeeds, logs straight in with the new password through the
                // normal login request.
                sendPassword(password);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Keeps at most one error dialog: a second error while one is showing is dropped, and none is
     * shown once the activity is finishing.
     */
    private void showErrorDialog(int titleID, int messageID) {
        if (isFinishing()) {
            return;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(titleID);
        builder.setMessage(messageID);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissErrorDialog();
                    }
                });
        errorDialog = builder.create();
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissErrorDialog();
            }
        });
        errorDialog.show();
    }

    private void dismissErrorDialog() {
        // Only drops the reference; the dialog has already closed itself through its OK button or
        // its cancel.
        errorDialog = null;
    }

    private void showNetworkError() {
        showErrorDialog(R.string.generic_network_failure_title, R.string.generic_network_failure_message);
    }

    /**
     * The checks run in order: no account means nothing to consent to; a dialog already showing is
     * left alone; a cached policy is shown without a network request; otherwise the policy is
     * fetched and then shown.
     */
    private void requestHipaaNotice() {
        if (account == null) {
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        if (hipaaNotice != null) {
            showHipaaDialog(hipaaNotice);
            return;
        }

        HipaaPolicyRequest request = new HipaaPolicyRequest(this, account, new BaseJsonRequest.ResponseListener<HipaaPolicy>() {
            @Override
            public void onError(VolleyError error) {
                // An expired-token error shows no snackbar here, matching acceptHipaaPolicy.
                if (!(error instanceof RxUserTokenExpiredException)) {
                    SnackbarUtils.show(PhoneRegistrationActivity.this, loadingSpinner, R.string.show_hippa_network_error);
                }
            }

            @Override
            public void onSuccess(HipaaPolicy response) {
                hipaaNotice = response;
                showHipaaDialog(response);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Builds the consent dialog from the policy's title and HTML body. The only button is accept,
     * which sends the cached hipaaNotice; both call paths in requestHipaaNotice set that field
     * before showing, so it is the policy on screen. Dismissing the dialog by cancel goes to
     * onHipaaCancel instead.
     */
    private void showHipaaDialog(HipaaPolicy policy) {
        if (policy == null || isFinishing()) {
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        final View rootView = getLayoutInflater().inflate(R.layout.html_dialog, null);
        final TextView title = rootView.findViewById(R.id.title);
        final TextView body = rootView.findViewById(R.id.body);

        title.setText(policy.getTitle());
        body.setText(Html.fromHtml(policy.getBody()));

        builder.setView(rootView);
        builder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SnowplowAnalyticsTracker.getInstance().trackUnstructured(TrackingEvents.ActionName.HIPAA_ACCEPT);
                        // Cleared before the consent request, so a later requestHipaaNotice is not
                        // blocked by a stale reference.
                        hipaaDialog = null;
                        acceptHipaaPolicy(hipaaNotice);
                    }
                });
        hipaaDialog = builder.create();
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onHipaaCancel();
            }
        });
        hipaaDialog.show();

        // Tracked every time the dialog is built and shown, not just the first time.
        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_PHONE_REGISTRATION_HIPAA);
    }

    /**
     * Cancelling consent does not accept the policy; it signs the account out, and the loader
     * callback acts on the result.
     */
    private void onHipaaCancel() {
        hipaaDialog = null;
        SnowplowAnalyticsTracker.getInstance().trackUnstructured(TrackingEvents.ActionName.HIPAA_CANCEL);
        startSignOut();
    }

    /**
     * Asks the server for a password reset code using the phone check token. Success moves to the
     * reset-code step; on a resend the screen is already on that step, so setStep only clears the
     * field and tracks no page.
     */
    private void sendPasswordResetCode(final boolean isResend) {
        final PharmacyInfo pharmacyInfo = session;
        if (pharmacyInfo == null || phoneCodeInfo == null) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        PasswordResetRequest request = new PasswordResetRequest(appContext, session.getPharmacyId(),
                phoneCodeInfo.getToken(), new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                // The same tracking event is chosen in both callbacks, so a resend is never
                // recorded as a first request.
                final TrackingEvent event = isResend ? TrackingEvent.RESEND_PASSWORD_RESET_CODE : TrackingEvent.REQUEST_PASSWORD_RESET;
                SnowplowAnalyticsTracker.getInstance().trackActionStart(event);
                loadingSpinner.setVisibility(View.GONE);
                showNetworkError();
            }

            @Override
            public void onSuccess(Void response) {
                final TrackingEvent event = isResend ? TrackingEvent.RESEND_PASSWORD_RESET_CODE : TrackingEvent.REQUEST_PASSWORD_RESET;
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(event);
                loadingSpinner.setVisibility(View.GONE);
                setStep(STEP_ENTER_PASSWORD_RESET_VERIFICATION_CODE);

                if (isResend) {
                    showSnackbar(R.string.new_code_sent);
                }
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Logs in with the phone check token, the password and whatever email and phone number are
     * stored. On success only the spinner hides and the step stays the same. An HTTP error
     * response gets a snackbar; no response gets the network dialog.
     */
    private void sendPassword(String password) {
        final PharmacyInfo pharmacyInfo = session;
        final LoginResult codeInfo = phoneCodeInfo;
        if (pharmacyInfo == null || codeInfo == null) {
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showSnackbar(R.string.empty_password);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        LoginRequest request = new LoginRequest(appContext, pharmacyInfo.getPharmacyId(),
                codeInfo.getToken(), password, email, phoneNumber, new BaseJsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        loadingSpinner.setVisibility(View.GONE);
                        SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.LOG_IN);

                        boolean networkError = error.networkResponse == null;
                        if (networkError) {
                            showNetworkError();
                        } else {
                            showSnackbar(R.string.send_password_failure);
                        }
                    }

                    @Override
                    public void onSuccess(Void response) {
                        loadingSpinner.setVisibility(View.GONE);
                        SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.LOG_IN);
                    }
                });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Requires the session because agreeing starts saving it. The terms text comes from an HTML
     * string resource, shown in the same layout as the HIPAA dialog.
     */
    private void showTermsOfService() {
        if (isFinishing() || session == null) {
            return;
        }

        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        final View rootView = getLayoutInflater().inflate(R.layout.html_dialog, null);
        final TextView title = rootView.findViewById(R.id.title);
        final TextView body = rootView.findViewById(R.id.body);

        title.setText(R.string.terms_of_service_dialog_title);
        body.setText(Html.fromHtml(rootView.getContext().getApplicationContext().getString(R.string.terms_of_service_html)));

        builder.setView(rootView);
        builder.setPositiveButton(R.string.agree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Agreeing saves the session before dropping the dialog reference;
                        // cancelling or dismissing only drops the reference.
                        startSaveSession();
                        dismissTermsDialog();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissTermsDialog();
                    }
                });
        termsDialog = builder.create();
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTermsDialog();
            }
        });
        termsDialog.show();

        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_PHONE_REGISTRATION_TERMS_OF_SERVICE);
    }

    /**
     * Three guards keep one save at a time: no session, the session's own in-progress flag, or an
     * earlier task that has not reached FINISHED. The flag is set before execute, so a second call
     * made before the task starts still returns early.
     */
    private void startSaveSession() {
        PharmacyInfo pharmacyInfo = session;
        if (pharmacyInfo == null) {
            return;
        }
        if (pharmacyInfo.isSaveInProgress()) {
            return;
        }
        if (saveSessionTask != null && saveSessionTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        pharmacyInfo.setSaveInProgress(true);
        saveSessionTask = new SaveSessionTask(appContext);
        saveSessionTask.execute(pharmacyInfo);
    }

    private void dismissTermsDialog() {
        termsDialog = null;
    }

    /**
     * Flips between plain text and masked password input. The checkbox is checked while the
     * password is hidden, and the cursor is moved to the end of the text after the type change.
     */
    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        final int inputType;
        if (passwordVisible) {
            inputType = InputType.TYPE_CLASS_TEXT;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        inputField.setInputType(inputType);
        showPasswordBox.setChecked(!passwordVisible);
        inputField.setSelection(inputField.getText().length());
    }

    /**
     * Maps each of the seven steps to its page name; a step outside them tracks nothing.
     */
    private void trackPage() {
        PageName pageName = null;
        switch (step) {
            case STEP_ENTER_PHONE_NUMBER:
                pageName = PageName.PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER;
                break;
            case STEP_ENTER_PASSWORD:
                pageName = PageName.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD;
                break;
            case STEP_ENTER_VERIFICATION_CODE:
                pageName = PageName.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE;
                break;
            case STEP_ADD_EMAIL:
                pageName = PageName.PAGE_PHONE_REGISTRATION_ADD_EMAIL;
                break;
            case STEP_CREATE_PASSWORD:
                pageName = PageName.PAGE_PHONE_REGISTRATION_CREATE_PASSWORD;
                break;
            case STEP_ENTER_PASSWORD_RESET_VERIFICATION_CODE:
                pageName = PageName.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE;
                break;
            case STEP_RESET_PASSWORD:
                pageName = PageName.PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD;
                break;
        }
        if (pageName != null) {
            SnowplowAnalyticsTracker.getInstance().trackPageView(pageName);
        }
    }
}
