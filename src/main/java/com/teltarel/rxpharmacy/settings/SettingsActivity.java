/*
 * Builds the settings screen: onCreate binds each row to a handler that opens another screen, a
 * dialog, a system page or a sign-out task. An account loader stores its result in accountData and
 * account, and those fields gate the handlers: the HIPAA and sign-out rows are visible only while
 * an account exists, and openInbox reads accountData to choose between the inbox and the
 * contact-pharmacy screen. The HIPAA policy is fetched on first request with a progress snackbar
 * and cached in hipaaPolicy. Dialog fields stay non-null while a dialog is up, so repeated taps
 * cannot stack dialogs.
 */
package com.teltarel.rxpharmacy.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.AccountSettings;
import com.teltarel.rxpharmacy.data.HipaaPolicy;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationProperties;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.asynctask.SignOutTask;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.HipaaPolicyRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.RxUserTokenExpiredException;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class SettingsActivity extends BaseToolbarActivity {

    private TextView notificationsSubtitle;

    private View signOutRow;
    private View hipaaRow;
    private View notificationsRow;

    /**
     * Holds the snackbar last returned by SnackbarUtils.toggleProgress; while it is shown,
     * showHipaaPolicy treats a request as in flight and ignores taps.
     */
    private Snackbar snackbar;
    /**
     * Each dialog field is non-null from creation until Done or cancel clears it, and a non-null
     * showing dialog blocks building a second one.
     */
    private AlertDialog termsDialog;
    private AlertDialog hipaaDialog;
    /**
     * Null until the loader delivers an account, and reset to null by a null result; the
     * account-info row passes it on even when null.
     */
    private Account account;

    private AccountLoadResult accountData;

    /**
     * Assigned on the first sign-out tap and never cleared here, so later taps are ignored for the
     * life of the activity.
     */
    private SignOutTask signOutTask;
    /**
     * Cached after the first successful fetch so later taps show the dialog without another
     * request.
     */
    private HipaaPolicy hipaaPolicy;

    private void showHipaaProgress(final boolean isShowing) {
        // The current snackbar is passed in so the helper can hide or replace it, and its return
        // value becomes the new reference.
        this.snackbar = SnackbarUtils.toggleProgress(this, hipaaRow, R.string.loading_hipaa_policy, snackbar, isShowing);
    }

    private void openPlayStore() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing through a market URI viewed with ACTION_VIEW.
        intent.setData(Uri.parse("market://details?id=PLAY_STORE_APP_ID"));
        startActivity(intent);
    }

    private void openContactPharmacy() {
        startActivity(new Intent(this, ContactPharmacyActivity.class));
    }

    /**
     * The API-level check goes through isNotificationSettingsSupported rather than inline, and the
     * annotation silences the inlined-API lint warning for the constants used below.
     */
    @SuppressLint("InlinedApi")
    private void openNotificationSettings() {
        // The app notification settings action and package extra exist from API 26, so older
        // devices get nothing; the row is also hidden there.
        if (!isNotificationSettingsSupported()) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    private void openInbox() {
        // Every failed check falls back to the contact-pharmacy screen, so the inbox opens only
        // when all of them pass.
        if (accountData == null) {
            openContactPharmacy();
            return;
        }

        final AccountSettings accountSettings = accountData.getAccountSettings();
        if (accountSettings == null) {
            openContactPharmacy();
            return;
        }

        if (!accountSettings.isMessagingEnabled()) {
            // messaging is disabled
            openContactPharmacy();
            return;
        }

        if (CollectionUtils.isEmpty(accountData.getLocations())) {
            openContactPharmacy();
            return;
        }

        final ArrayList<PatientProfile> patientProfiles = accountData.getPatientProfiles();
        if (CollectionUtils.isEmpty(patientProfiles)) {
            openContactPharmacy();
            return;
        }

        // Every profile must qualify, not just one: its location must exist, have properties, and
        // have both secure messaging and the inbox enabled. Example: with two profiles where only
        // the second's location has the inbox off, the user still lands on contact pharmacy.
        for (final PatientProfile patientProfile : patientProfiles) {
            final Location patientLocation = patientProfile.getLocation();
            if (patientLocation == null) {
                openContactPharmacy();
                return;
            }

            final LocationProperties locationProperties = accountData.getLocationProperties(patientLocation.getId());
            if (locationProperties == null) {
                openContactPharmacy();
                return;
            }

            if (!locationProperties.isSecureMessagingEnabled()) {
                openContactPharmacy();
                return;
            }

            if (!locationProperties.isInboxEnabled()) {
                openContactPharmacy();
                return;
            }
        }

        // With no selected profile the user picks one from the profile list; otherwise that
        // profile's inbox opens directly.
        final String selectedProfileId = CollectionUtils.getSelectedProfileId(accountData);
        if (TextUtils.isEmpty(selectedProfileId)) {
            startActivity(new Intent(this, InboxProfileListActivity.class));
        } else {
            InboxActivity.start(SettingsActivity.this, selectedProfileId);
        }
    }

    private void showHipaaPolicy() {
        // Checks run in order: no account means nothing to request, an open dialog absorbs the
        // tap, a cached policy is shown at once, and a visible snackbar means a request is already
        // running.
        if (account == null) {
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        if (hipaaPolicy != null) {
            showHipaaDialog(hipaaPolicy);
            return;
        }

        if (snackbar != null && snackbar.isShown()) {
            return;
        }

        showHipaaProgress(true);

        final HipaaPolicyRequest request = new HipaaPolicyRequest(this, account, new BaseJsonRequest.ResponseListener<HipaaPolicy>() {

            @Override
            public void onError(final VolleyError error) {
                // Progress is hidden on both paths before anything else is shown; token-expired
                // errors get no error message here.
                showHipaaProgress(false);

                if (!(error instanceof RxUserTokenExpiredException)) {
                    SnackbarUtils.showMessage(SettingsActivity.this, hipaaRow, R.string.show_hippa_network_error);
                }
            }

            @Override
            public void onSuccess(final HipaaPolicy hipaaPolicy) {
                showHipaaProgress(false);
                // The parameter shadows the field, so the qualified name is needed to store the
                // cache.
                SettingsActivity.this.hipaaPolicy = hipaaPolicy;
                showHipaaDialog(hipaaPolicy);
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    private void showHipaaDialog(final HipaaPolicy hipaaPolicy) {
        if (hipaaPolicy == null) {
            return;
        }

        // The response can arrive after the activity starts finishing, and a dialog must not be
        // shown on a finishing activity.
        if (isFinishing()) {
            return;
        }

        if (hipaaDialog != null && hipaaDialog.isShowing()) {
            return;
        }

        // The platform light dialog theme is applied, and the shared html_dialog layout supplies
        // the title and body views.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);

        TextView title = dialogView.findViewById(R.id.title);
        TextView body = dialogView.findViewById(R.id.body);

        title.setText(hipaaPolicy.getTitle());
        body.setText(Html.fromHtml(hipaaPolicy.getBody()));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Clearing the field on Done or cancel lets the next tap build a fresh dialog
                // instead of being blocked.
                hipaaDialog = null;
            }
        });

        hipaaDialog = dialogBuilder.create();
        // Window features have to be requested before the dialog is shown, which is why this comes
        // between create and show.
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                hipaaDialog = null;
            }
        });
        hipaaDialog.show();

        // Counted once per dialog shown, including each display of the cached policy.
        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_SETTINGS_HIPAA);
    }

    private boolean isNotificationSettingsSupported() {
        // Build.VERSION_CODES.O is API level 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Follows the same build-and-guard pattern as showHipaaDialog, but the body is a local string
     * resource, so no request or progress is involved.
     */
    private void showTermsOfService() {
        if (isFinishing()) {
            return;
        }

        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.html_dialog, null);

        TextView title = dialogView.findViewById(R.id.title);
        TextView body = dialogView.findViewById(R.id.body);

        title.setText(R.string.terms_of_service_dialog_title);
        body.setText(Html.fromHtml(dialogView.getContext().getApplicationContext().getString(R.string.terms_of_service_html)));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                termsDialog = null;
            }
        });

        termsDialog = dialogBuilder.create();
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                SettingsActivity.this.termsDialog = null;
            }
        });
        termsDialog.show();

        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_SETTINGS_TERMS_OF_SERVICE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.settings_title);

        View accountInfoRow = findViewById(R.id.account_info_row);
        View aboutRow = findViewById(R.id.about_row);
        View termsOfService = findViewById(R.id.terms_of_service);
        View privacy = findViewById(R.id.privacy);
        View locationsRow = findViewById(R.id.locations_row);
        signOutRow = findViewById(R.id.sign_out_row);
        View techSupportRow = findViewById(R.id.tech_support_row);
        View contactPharmacyRow = findViewById(R.id.contact_pharmacy_row);
        View appReviewRow = findViewById(R.id.app_review_row);
        hipaaRow = findViewById(R.id.hippa);
        notificationsRow = findViewById(R.id.notifications_row);
        notificationsSubtitle = findViewById(R.id.notifications_subtitle);

        // The row is hidden wherever openNotificationSettings would do nothing.
        notificationsRow.setVisibility(isNotificationSettingsSupported() ? View.VISIBLE : View.GONE);

        final String appName = appContext.getString(R.string.app_name);
        // With an empty app name the subtitle keeps its layout visibility and text.
        if (!TextUtils.isEmpty(appName)) {
            final String subtitle = appContext.getString(R.string.notification_settings_subtitle, appName);
            notificationsSubtitle.setText(subtitle);
            notificationsSubtitle.setVisibility(View.VISIBLE);
        }

        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openNotificationSettings();
            }
        });

        accountInfoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationActivity.start(SettingsActivity.this, account);
            }
        });

        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });

        termsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsOfService();
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnowplowAnalyticsTracker.getInstance().trackUnstructured(TrackingEvents.ActionName.TAP_PRIVACY_POLICY);

                final String privacyPolicyUrl = getString(R.string.privacy_policy_url);
                CollectionUtils.openUrl(SettingsActivity.this, privacyPolicyUrl);
            }
        });

        locationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, LocationActivity.class));
            }
        });

        signOutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is tracked before the guard, so repeated taps are recorded even though
                // they start no new task.
                SnowplowAnalyticsTracker.getInstance().trackUnstructured(TrackingEvents.ActionName.TAP_SIGN_OUT);
                if (signOutTask != null) {
                    return;
                }
                signOutTask = new SignOutTask(getApplicationContext(), new SignOutTask.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        // When sign-out completes, this screen closes itself.
                        finish();
                    }
                });
                signOutTask.start();
            }
        });

        hipaaRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHipaaPolicy();
            }
        });

        techSupportRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, FAQActivity.class));
            }
        });

        contactPharmacyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInbox();
            }
        });

        appReviewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPlayStore();
            }
        });

        // Loader id 0 is scoped to this activity's loader manager; the application context keeps
        // the loader, which can outlive the activity, from referencing it.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int type, Bundle args) {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult accountData) {
                SettingsActivity.this.accountData = accountData;
                // A null result clears both the account data and the account, which hides the
                // account-dependent rows.
                SettingsActivity.this.account = accountData == null ? null : accountData.getAccount();
                // showHipaaPolicy returns early without an account, so the HIPAA row is hidden to
                // match, and sign-out is hidden on the same condition.
                SettingsActivity.this.hipaaRow.setVisibility(SettingsActivity.this.account == null ? View.GONE : View.VISIBLE);
                SettingsActivity.this.signOutRow.setVisibility(SettingsActivity.this.account == null ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {

            }
        });

        // The toolbar back arrow closes this screen directly through finish.
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from any screen opened here records another settings
        // page view.
        SnowplowAnalyticsTracker.getInstance().trackPageView(TrackingEvents.PageName.PAGE_SETTINGS);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_settings;
    }
}
