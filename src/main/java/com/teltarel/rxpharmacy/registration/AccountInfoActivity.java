/*
 * Shows the signed-in user's account screen: email and phone, the pending verification step, the
 * pharmacy and personal address entries, and the HIPAA consent flow. An RxDataLoader supplies the
 * account, pharmacy and location. Each load result rebinds the screen, sends one user data refresh
 * on the first load, and may fetch and show the HIPAA policy. Requests go through RxRequestQueue,
 * and their listeners update the UI; a visible loading spinner counts as busy and blocks another
 * resend or verify request. Rejecting the policy leads to a declined dialog whose guest option
 * signs the account out, timed around any refresh in flight by the refreshInProgress,
 * signOutPending and signOutRequested flags.
 */
package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.config.AppConfig;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.HipaaPolicy;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.asynctask.SignOutTask;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.HipaaConsentRequest;
import com.teltarel.rxpharmacy.network.HipaaPolicyRequest;
import com.teltarel.rxpharmacy.network.PhoneVerifyRequest;
import com.teltarel.rxpharmacy.network.ResendEmailRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.network.UserDataRefreshRequest;
import com.teltarel.rxpharmacy.network.VerifyEmailRequest;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ActionName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.TrackingEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

public class AccountInfoActivity extends BaseToolbarActivity
{
    /**
     * Anchor view for every snackbar this screen shows.
     */
    private View rootView;
    private ScrollView scrollView;
    private TextInputEditText emailInput;
    private View emailContainer;
    private View cellPhoneContainer;
    private TextInputEditText cellPhoneInput;
    private View locationsTitle;
    private View pharmacyAddressContainer;
    private TextView pharmacyName;
    private TextView addressLine1;
    private TextView addressLine2;
    private TextView addressCityStateZip;
    private View personalAddressContainer;
    private TextView verificationMessage;
    /**
     * This layout and the verify button layout below are visible only while the account needs
     * verification.
     */
    private View verificationCodeLayout;
    private View verifyButtonLayout;
    private EditText verificationCodeInput;
    private Button resendButton;
    private Button verifyButton;
    /**
     * Visible while a resend, an email or phone verification, or a sign-out is under way.
     * resendVerificationCode, verifyEmailCode and verifyPhoneCode take VISIBLE to mean busy and
     * return without sending anything.
     */
    private View loadingSpinner;

    /**
     * Replaced by each loader result and null until the first one arrives. Every request method
     * here returns early while it is null.
     */
    private Account account;
    /**
     * Replaced by each loader result; a null pharmacy closes the screen, and verifyPhoneCode needs
     * its id.
     */
    private PharmacyInfo pharmacy;
    /**
     * Cached after the first successful policy fetch, so later prompts show the dialog without
     * another request. Nothing here clears it.
     */
    private HipaaPolicy hipaaPolicy;

    /**
     * True from onCreate until refreshUserData or beginSignOut clears it.
     */
    private boolean refreshOnLoad;
    /**
     * Read from the launching intent. When true, the screen closes once a loaded account is
     * verified and consented.
     */
    private boolean shouldFinish;
    /**
     * Non-null once a sign-out has been started, and both refreshUserData and beginSignOut check
     * it. It is reset only when a loader result arrives without an account.
     */
    private SignOutTask signOutTask;

    // refreshInProgress is true while the user data refresh request is in flight.
    private boolean refreshInProgress;

    // signOutPending is set when a sign-out was requested while the refresh
    // request was still in flight; the sign-out starts once that request completes.
    private boolean signOutPending;

    // signOutRequested indicates that beginSignOut was executed, which blocks
    // further refresh requests.
    private boolean signOutRequested;

    /**
     * The HIPAA policy loading snackbar. Each showLoading call receives the stored instance, and
     * its return value replaces it.
     */
    private Snackbar snackbar;
    /**
     * Non-null while the dialog is expected to be up; the button handlers set it back to null. The
     * show methods also check isShowing, so a stale reference cannot block a new dialog.
     */
    private AlertDialog policyDialog;
    private AlertDialog declinedDialog;


    /**
     * Passes the stored snackbar in and keeps whatever comes back, so the show call before the
     * policy request and the hide calls after it share one reference.
     */
    private void showLoadingSnackbar(boolean show)
    {
        snackbar = SnackbarUtils.showLoading(this, rootView, R.string.loading_hipaa_policy, snackbar, show);
    }


    /**
     * Fills the pharmacy name and address lines and hides each line whose text is empty. Both
     * address containers and the locations title appear only for a verified account. With a null
     * location the three address strings stay empty, so only the name can show; for example, a
     * null location with the name Central Pharmacy leaves both address lines and the city line
     * GONE.
     */
    private void bindPharmacyLocation(PharmacyInfo pharmacy, Location location, boolean isVerified)
    {
        String name = pharmacy.getName();
        String address = "";
        String address2 = "";
        String city = "";

        if (location != null)
        {
            address = location.getAddressLine1();
        }

        if (location != null)
        {
            address2 = location.getAddressLine2();
        }

        if (location != null)
        {
            // The city_state_zip format resource takes city, state and zip in that order. The
            // formatted text is built only when a location exists.
            city = getString(R.string.city_state_zip, location.getCity(), location.getState(), location.getZip());
        }

        // Unverified accounts see neither address container, so the location and address screens
        // wired to them in onCreate cannot be opened before verification.
        int containerVisibility = isVerified ? View.VISIBLE : View.GONE;
        int titleVisibility = isVerified ? View.VISIBLE : View.GONE;
        int nameVisibility = !TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE;
        int addressVisibility = !TextUtils.isEmpty(address) ? View.VISIBLE : View.GONE;
        int address2Visibility = !TextUtils.isEmpty(address2) ? View.VISIBLE : View.GONE;
        int cityVisibility = !TextUtils.isEmpty(city) ? View.VISIBLE : View.GONE;

        pharmacyAddressContainer.setVisibility(containerVisibility);
        personalAddressContainer.setVisibility(containerVisibility);
        locationsTitle.setVisibility(titleVisibility);
        pharmacyName.setVisibility(nameVisibility);
        addressLine1.setVisibility(addressVisibility);
        addressLine2.setVisibility(address2Visibility);
        addressCityStateZip.setVisibility(cityVisibility);

        // Text is set even on hidden lines, so every view holds the values from the latest load.
        pharmacyName.setText(name);
        addressLine1.setText(address);
        addressLine2.setText(address2);
        addressCityStateZip.setText(city);
    }


    /**
     * Launches the {@code AccountInfoActivity}.
     * @param callingActivity the activity that starts the new account info activity.
     * @param shouldFinish if true the account info activity closes itself once registration is complete
     */
    public static void start(Activity callingActivity, boolean shouldFinish)
    {
        // A null caller starts nothing and raises no error.
        if (callingActivity == null)
        {
            return;
        }

        Intent accountInfoIntent = new Intent(callingActivity, AccountInfoActivity.class);
        // readShouldFinishExtra reads this same key back, so both strings must stay identical.
        accountInfoIntent.putExtra("rxpharmacy.registration.EXTRA_SHOULD_FINISH", shouldFinish);

        callingActivity.startActivity(accountInfoIntent);
    }

    /**
     * Declining HIPAA consent signs the account out, so the user goes on as a guest.
     */
    private void continueAsGuest()
    {
        // Drops the reference to the declined dialog, which has just been dismissed or canceled.
        declinedDialog = null;
        beginSignOut();
    }

    /**
     * Both the Reject button and a cancel of the policy dialog come here, so each one is tracked
     * as a rejection and leads to the declined dialog.
     */
    private void onPolicyRejected()
    {
        SnowplowAnalyticsTracker.getInstance().trackUnstructured(ActionName.HIPAA_POLICY_REJECTED);
        policyDialog = null;
        showHipaaDeclinedDialog();
    }

    /**
     * Called from both the success and error paths of the refresh request, so
     * refreshInProgress is always cleared. The flag is cleared before beginSignOut runs, so a
     * deferred sign-out is not deferred a second time.
     */
    private void onRefreshDone()
    {
        refreshInProgress = false;
        if (signOutPending)
        {
            beginSignOut();
            // Cleared only after the sign-out has been started. beginSignOut does not read
            // signOutPending, so this order does not change whether the sign-out starts.
            signOutPending = false;
        }
    }

    /**
     * Read the {@code EXTRA_SHOULD_FINISH} extra from the intent and set the corresponding
     * member variable. If the extra was not found, the member variable is set to {@code false};
     * without an intent nothing changes.
     */
    private void readShouldFinishExtra()
    {
        Intent intent = getIntent();
        if (intent == null) { return; }

        shouldFinish = intent.getBooleanExtra("rxpharmacy.registration.EXTRA_SHOULD_FINISH", false);
    }

    /**
     * Shows the HIPAA policy and fetches it only on first use. A call while the policy dialog is
     * up does nothing, and a cached policy is shown right away. Otherwise a loading snackbar
     * covers the request. On success the policy is cached and shown. On failure the snackbar is
     * hidden and an error appears, except when the failure is an expired user token.
     */
    private void fetchHipaaPolicy()
    {
        if (account == null)
        {
            return;
        }

        if (policyDialog != null && policyDialog.isShowing())
        {
            return;
        }

        if (hipaaPolicy != null)
        {
            showHipaaPolicyDialog(hipaaPolicy);
            return;
        }

        showLoadingSnackbar(true);
        HipaaPolicyRequest request = new HipaaPolicyRequest(this, account, new BaseJsonRequest.ResponseListener<HipaaPolicy>()
        {
            @Override
            public void onError(VolleyError error)
            {
                showLoadingSnackbar(false);

                if (!(error instanceof RxUserTokenExpiredException))
                {
                    SnackbarUtils.showError(AccountInfoActivity.this, rootView, R.string.show_hippa_network_error);
                }
            }


            @Override
            public void onResponse(HipaaPolicy privacyPolicy)
            {
                showLoadingSnackbar(false);

                hipaaPolicy = privacyPolicy;
                showHipaaPolicyDialog(privacyPolicy);
            }
        });
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Asks the server to send the verification code again. Because the spinner counts as busy, a
     * tap during another request or a sign-out does nothing. Both outcomes hide the spinner and
     * show a snackbar, except an error from an expired user token, which shows none.
     */
    private void resendVerificationCode()
    {
        if (account == null)
        {
            return;
        }

        if (loadingSpinner.getVisibility() == View.VISIBLE)
        {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        ResendEmailRequest request = new ResendEmailRequest(this, account, new BaseJsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onError(VolleyError error)
            {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.RESEND_VERIFICATION);

                loadingSpinner.setVisibility(View.GONE);
                if (!(error instanceof RxUserTokenExpiredException))
                {
                    SnackbarUtils.showError(AccountInfoActivity.this, rootView,
                            R.string.resend_verification_failed);
                }
            }


            @Override
            public void onResponse(Void response)
            {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.RESEND_VERIFICATION);
                loadingSpinner.setVisibility(View.GONE);
                SnackbarUtils.showMessage(AccountInfoActivity.this, rootView,
                        R.string.resend_verification_success);
            }
        });
        RxRequestQueue.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * Runs when the code input gains focus, via the focus listener set in onCreate.
     */
    private void scrollToVerifyButton()
    {
        // After a short delay, scroll to just below the verify button.
        scrollView.postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The target is the button's bottom edge plus 150 pixels. getBottom is
                        // read when the runnable runs after the 200 ms delay, not when it is
                        // posted, so layout changes during the delay are taken into account.
                        scrollView.scrollTo(
                                0,
                                verifyButton.getBottom() + 150);

                    }
                },
                200);
    }

    /**
     * Tells the user consent was declined and offers two ways forward: review the policy again or
     * continue as a guest. Nothing happens while the activity is finishing or while this dialog is
     * already up. Back and outside touches cannot cancel it, so the user must pick a button. The
     * cancel listener sends any programmatic cancel to continueAsGuest as well.
     */
    private void showHipaaDeclinedDialog()
    {
        if (isFinishing())
        {
            return;
        }

        if (declinedDialog != null && declinedDialog.isShowing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.hippa_declined_dialog_title);
        builder.setMessage(R.string.hippa_declined_dialog_message);
        builder.setPositiveButton(R.string.review_hippa_policy, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                declinedDialog = null;
                // Shows the cached policy again; showHipaaPolicyDialog returns without showing
                // anything if it is null.
                showHipaaPolicyDialog(hipaaPolicy);
            }
        });
        builder.setNegativeButton(R.string.continue_as_guest, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                continueAsGuest();
            }
        });

        declinedDialog = builder.create();

        //noinspection ConstantConditions
        declinedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        declinedDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                continueAsGuest();
            }
        });
        declinedDialog.setCancelable(false);
        declinedDialog.setCanceledOnTouchOutside(false);
        declinedDialog.show();

        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ACCOUNT_DETAILS_HIPAA_REJECTED);
    }

    /**
     * Shows the policy title and HTML body in a custom view with Accept and Reject buttons. Accept
     * sends consent using the hipaaPolicy field rather than the argument; every caller here passes
     * that field's current value, so the two match. Reject, Back and an outside touch all count as
     * rejection through onPolicyRejected.
     */
    private void showHipaaPolicyDialog(HipaaPolicy privacyPolicy)
    {
        if (privacyPolicy == null || isFinishing())
        {
            return;
        }

        if (policyDialog != null && policyDialog.isShowing())
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        View dialogRoot = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView title = dialogRoot.findViewById(R.id.title);
        TextView body = dialogRoot.findViewById(R.id.body);

        title.setText(privacyPolicy.getTitle());
        //noinspection deprecation
        body.setText(Html.fromHtml(privacyPolicy.getBody()));

        builder.setView(dialogRoot);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                SnowplowAnalyticsTracker.getInstance().trackUnstructured(ActionName.HIPAA_POLICY_ACCEPTED);

                // Cleared before consent is sent, so the closed dialog is no longer held as open.
                policyDialog = null;
                acceptHipaaPolicy(hipaaPolicy);
            }
        });
        builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                onPolicyRejected();
            }
        });

        policyDialog = builder.create();

        //noinspection ConstantConditions
        policyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        policyDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                onPolicyRejected();
            }
        });
        // Unlike the declined dialog, this one stays cancelable, so Back or an outside touch
        // reaches the cancel listener above.
        policyDialog.show();

        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ACCOUNT_DETAILS_HIPAA);
    }


    /**
     * Starts the sign-out that follows a declined HIPAA consent. The spinner is shown and
     * signOutRequested set before the guards, so even a call that returns early blocks
     * refreshUserData and keeps onLoadFinished from asking for another refresh. While a sign-out
     * task is held here, later calls never start a second one.
     */
    private void beginSignOut()
    {
        loadingSpinner.setVisibility(View.VISIBLE);
        refreshOnLoad = false;
        signOutRequested = true;

        if (signOutTask != null)
        {
            // Already in progress
            return;
        }
        else if (refreshInProgress)
        {
            signOutPending = true;
            return;
        }

        // The task is created and started here; after that this class uses the field only as a
        // started-sign-out marker.
        signOutTask = new SignOutTask(getApplicationContext());
        signOutTask.start();
    }

    /**
     * Tints the resend and verify buttons with the theme's primary color; without one, both keep
     * their default tint. Called in onCreate and again on each load result, so a primary color
     * that is only present at load time is still applied.
     */
    private void applyButtonTint()
    {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();

        if (primaryColor == null)
        {
            return;
        }

        resendButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor) );
        verifyButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor) );
    }

    /**
     * Refresh the user data. If account is {@code null} no action is taken.
     */
    private void refreshUserData()
    {
        // Also skipped once a sign-out has started or been requested, so no refresh overlaps the
        // sign-out.
        if (account == null || signOutTask != null || signOutRequested)
        {
            return;
        }

        // Cleared here as well, so later loader results do not send a second refresh.
        refreshOnLoad = false;
        // Set before the request is queued. onRefreshDone clears it on either outcome, and
        // beginSignOut defers a sign-out requested in between until then.
        refreshInProgress = true;
        UserDataRefreshRequest request =
                new UserDataRefreshRequest(this, account, new BaseJsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onError(VolleyError error)
            {
                // Regardless of success, perform the callback
                onRefreshDone();
            }


            @Override
            public void onResponse(Void response)
            {
                onRefreshDone();
            }
        });
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }


    /**
     * Shows the verification prompt only for an account that still needs verification. The message
     * names the phone or the email passed in, depending on whether phone verification is
     * configured. An empty value hides only the message, so an unverified account still sees the
     * code input and verify button. For example, an unverified account using phone verification
     * with an empty phone shows the input and button but no message.
     */
    private void bindVerificationMessage(Account account, String emailOrPhone)
    {
        boolean useCellPhone = AppConfig.getInstance().usesPhoneVerification();
        boolean isUnverified = account.needsVerification();
        int layoutVisibility = isUnverified ? View.VISIBLE : View.GONE;
        int visibility = TextUtils.isEmpty(emailOrPhone) ? View.GONE : layoutVisibility;

        // Stays null when the value is empty; the message view is hidden in that case.
        String message = null;

        if (useCellPhone && !TextUtils.isEmpty(emailOrPhone))
        {
            message = appContext.getString(R.string.verification_message_phone, emailOrPhone);
        }
        else if (!TextUtils.isEmpty(emailOrPhone))
        {
            message = appContext.getString(R.string.verification_message_email, emailOrPhone);
        }

        verificationMessage.setText(message);
        verificationMessage.setVisibility(visibility);
        verificationCodeLayout.setVisibility(layoutVisibility);
        verifyButtonLayout.setVisibility(layoutVisibility);
    }


    /**
     * Sends the user's consent for the given policy id. Success only records the tracking event.
     * Failure shows an error unless the user token has expired. Neither path changes the screen,
     * and Accept has already closed the policy dialog.
     */
    private void acceptHipaaPolicy(HipaaPolicy policy)
    {
        if (account == null || policy == null)
        {
            return;
        }

        HipaaConsentRequest request = new HipaaConsentRequest(this, account, policy.getId(),
                new BaseJsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onError(VolleyError error)
            {
                SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.ACCEPT_HIPAA);

                if (!(error instanceof RxUserTokenExpiredException))
                {
                    SnackbarUtils.showError(AccountInfoActivity.this, rootView,
                            R.string.accept_hippa_failed);
                }
            }


            @Override
            public void onResponse(Void response)
            {
                SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.ACCEPT_HIPAA);
            }
        });
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Shared by the Verify button and the keyboard Done action. The app-wide setting picks phone
     * or email, the same choice bindVerificationMessage makes for the prompt text.
     */
    private void submitVerificationCode()
    {
        if (AppConfig.getInstance().usesPhoneVerification())
        {
            verifyPhoneCode();
        }
        else
        {
            verifyEmailCode();
        }
    }

    /**
     * Sends the typed code for email verification. The keyboard is hidden and focus cleared before
     * the busy check, so a repeated tap during a request still dismisses the keyboard. An empty
     * code shows an error and sends nothing. After success, refreshUserData still applies its own
     * null and sign-out checks.
     */
    private void verifyEmailCode()
    {
        if (account == null)
        {
            return;
        }

        KeyboardUtils.hideKeyboard(this, verificationCodeInput);
        verificationCodeInput.clearFocus();

        if (loadingSpinner.getVisibility() == View.VISIBLE)
        {
            return;
        }

        String code = verificationCodeInput.getText().toString();

        if (TextUtils.isEmpty(code))
        {
            SnackbarUtils.showError(this, rootView, R.string.verification_code_empty);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        VerifyEmailRequest request = new VerifyEmailRequest(
            this,
            account,
            code,
            new BaseJsonRequest.ResponseListener<Void>()
            {
                @Override
                public void onError(VolleyError error)
                {
                    SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.VERIFY_EMAIL);

                    loadingSpinner.setVisibility(View.GONE);
                    if (!(error instanceof RxUserTokenExpiredException))
                    {
                        SnackbarUtils.showError(AccountInfoActivity.this, rootView,
                                R.string.verification_failed);
                    }
                }


                @Override
                public void onResponse(Void response)
                {
                    SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.VERIFY_EMAIL);

                    loadingSpinner.setVisibility(View.GONE);

                    SnackbarUtils.showMessage(AccountInfoActivity.this, rootView,
                            R.string.verification_success);

                    // Now we can further sync our data, as we're verified
                    refreshUserData();
                }
            });
        RxRequestQueue.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * Follows the same steps as verifyEmailCode but also needs the pharmacy, because the request
     * takes the pharmacy id and the account's user token instead of the whole account. Unlike the
     * email path, success does not call refreshUserData.
     */
    private void verifyPhoneCode()
    {
        if (account == null || pharmacy == null)
        {
            return;
        }

        KeyboardUtils.hideKeyboard(this, verificationCodeInput);
        verificationCodeInput.clearFocus();

        if (loadingSpinner.getVisibility() == View.VISIBLE)
        {
            return;
        }

        String code = verificationCodeInput.getText().toString();

        if (TextUtils.isEmpty(code))
        {
            SnackbarUtils.showError(this, rootView, R.string.verification_code_empty);
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        PhoneVerifyRequest request = new PhoneVerifyRequest
                (
                    appContext,
                    pharmacy.getId(),
                    account.getUserToken(),
                    code,
                    new BaseJsonRequest.ResponseListener<Void>()
                    {
                        @Override
                        public void onError(VolleyError error)
                        {
                            SnowplowAnalyticsTracker.getInstance().trackActionStart(TrackingEvent.VERIFY_PHONE);

                            loadingSpinner.setVisibility(View.GONE);
                            if (!(error instanceof RxUserTokenExpiredException))
                            {
                                SnackbarUtils.showError(AccountInfoActivity.this, rootView,
                                        R.string.verification_failed);
                            }
                        }


                        @Override
                        public void onResponse(Void response)
                        {
                            SnowplowAnalyticsTracker.getInstance().trackActionEnd(TrackingEvent.VERIFY_PHONE);

                            loadingSpinner.setVisibility(View.GONE);

                            SnackbarUtils.showMessage(AccountInfoActivity.this, rootView,
                                    R.string.verification_success);
                        }
                    }
                );
        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Binds all views, resets the refresh and sign-out flags, wires the click, focus and Done
     * listeners, and starts loader 0, whose results drive the rest of the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.account_info);

        rootView = findViewById(R.id.root);
        scrollView = findViewById(R.id.scroll_view);
        emailInput = findViewById(R.id.emailTextInput);
        emailContainer = findViewById(R.id.emailContainer);
        cellPhoneContainer = findViewById(R.id.cellPhoneContainer);

        cellPhoneInput = findViewById(R.id.cellPhoneTextEditInput);
        locationsTitle = findViewById(R.id.yourLocationsTitle);
        pharmacyAddressContainer = findViewById(R.id.pharmacyAddressContainer);
        pharmacyName = findViewById(R.id.pharmacyName);
        addressLine1 = findViewById(R.id.addressLine1);
        addressLine2 = findViewById(R.id.addressLine2);
        addressCityStateZip = findViewById(R.id.addressCityStateZip);
        personalAddressContainer = findViewById(R.id.personalAddressContainer);
        verificationMessage = findViewById(R.id.verification_message);
        verificationCodeLayout = findViewById(R.id.verification_code_layout);
        verifyButtonLayout = findViewById(R.id.verify_button_layout);
        verificationCodeInput = findViewById(R.id.verification_code);
        resendButton = findViewById(R.id.resend_button);
        verifyButton = findViewById(R.id.verify_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        applyButtonTint();
        readShouldFinishExtra();

        // Puts the flags in a known state, so the first loader result sends exactly one refresh.
        refreshOnLoad = true;
        refreshInProgress = false;
        signOutPending = false;
        signOutRequested = false;

        // This container and the personal one are visible only for verified accounts; see
        // bindPharmacyLocation.
        pharmacyAddressContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(AccountInfoActivity.this, LocationActivity.class));
            }
        });

        personalAddressContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(AccountInfoActivity.this, AddressActivity.class));
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resendVerificationCode();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                submitVerificationCode();
            }
        });

        // Gaining focus triggers scrollToVerifyButton, which brings the verify button into view.
        verificationCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean focused)
            {
                if (focused)
                {
                    scrollToVerifyButton();
                }
            }
        });

        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        KeyboardUtils.setOnDoneListener(verificationCodeInput, new KeyboardUtils.OnDoneListener()
        {
            @Override
            public void onDone()
            {
                submitVerificationCode();
            }
        });

        // Loader 0 takes no arguments. initLoader reuses an existing loader across configuration
        // changes and delivers its last result again, so onLoadFinished can run more than once for
        // the same data.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>()
        {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args)
            {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult result)
            {
                // A missing pharmacy closes the screen before anything is bound.
                pharmacy = result.getPharmacyInfo();
                if (pharmacy == null) { finish(); return; }

                Location location = result.getLocation();

                applyButtonTint();

                account = result.getAccount();
                SnowplowAnalyticsTracker.getInstance().trackProfile(account);

                // Without an account, the sign-out state is reset and the spinner hidden before the
                // screen closes, so nothing stays blocked on a request that cannot be made.
                if (account == null)
                {
                    signOutTask = null;
                    signOutRequested = false;
                    loadingSpinner.setVisibility(View.GONE);

                    finish();
                    return;
                }

                // refreshOnLoad is true only from onCreate until the first refresh or sign-out.
                // Without it, every reload of the account data would fire another refresh request.
                if (refreshOnLoad)
                {
                    refreshUserData();
                }

                // The email and phone rows are each hidden when empty. The verification prompt
                // uses the phone when phone verification is on and the email otherwise.
                String email = account.getEmail();
                boolean isVerified = !account.needsVerification();
                boolean useCellPhone = AppConfig.getInstance().usesPhoneVerification();
                String cellPhone = account.getFormattedPhone();

                int emailVisibility = !TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE;
                int cellPhoneVisibility = !TextUtils.isEmpty(cellPhone) ? View.VISIBLE : View.GONE;

                emailContainer.setVisibility(emailVisibility);
                emailInput.setText(email);
                cellPhoneContainer.setVisibility(cellPhoneVisibility);
                cellPhoneInput.setText(cellPhone);
                bindVerificationMessage(account, useCellPhone ? cellPhone : email);
                bindPharmacyLocation(pharmacy, location, isVerified);

                // The policy is requested only for a verified account that asks for consent. When
                // results repeat, the checks in fetchHipaaPolicy keep a second policy dialog from
                // opening.
                if (isVerified && account.shouldPromptHipaaConsent())
                {
                    fetchHipaaPolicy();
                }

                // Once the account is verified and consented, conversations are fetched in the
                // background, and a screen launched with shouldFinish closes itself.
                if (account.isVerifiedAndConsented())
                {
                    GetConversationsIntentService.start(appContext);

                    if (shouldFinish)
                    {
                        finish();
                        return;
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) { }
        });
    }

    /**
     * Each resume records the account details page view, and also the verify email page when the
     * tracker has no active profile.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_ACCOUNT_DETAILS);
        if (!SnowplowAnalyticsTracker.getInstance().isProfileActive())
        {
            SnowplowAnalyticsTracker.getInstance().trackPageView(PageName.PAGE_EMAIL_REGISTRATION_VERIFY_EMAIL);
        }

    }

    /**
     * The layout used for this screen's content view.
     */
    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_account_info;
    }
}
