package com.teltarel.rxpharmacy.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltarel.rxpharmacy.data.AccountSettings;

/**
 * Process-wide app configuration: the first-run setup state (kept in preferences), the settings of
 * the current pharmacy and its phone-onboarding feature flag.
 */
public class AppConfig {

    private static final String CONFIG_PREFS = "PocketRxAppConfig";
    private static final String SETUP_COMPLETE = "SetupComplete";
    private static final String SETUP_PHARMACY_ID = "SetupPharmacyId";
    private static final String SETUP_LOCATION_ID = "SetupLocationId";

    private static AppConfig instance;

    /**
     * The application context, so the singleton never holds on to an activity.
     */
    private Context appContext;
    private AccountSettings accountSettings;
    /**
     * Off until a pharmacy's settings pass in a true flag.
     */
    private boolean phoneOnboarding = false;

    /**
     * Registration is not forced on unverified accounts, and the account setup help stays shown.
     */
    private boolean registrationEnabled = false;
    /**
     * Neither field has a setter here, so both keep their false defaults.
     */
    private boolean accountSetupDisabled = false;

    private AppConfig() {}

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }

        return instance;
    }

    public void init(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True until completeSetup has been called on this device.
     */
    public boolean needsSetup(Context context) {
        // A fresh install has no value stored, and the false default makes it need setup.
        return !getPreferences(context).getBoolean(SETUP_COMPLETE, false);
    }

    public void completeSetup(Context context, String pharmacyId, String locationId) {
        // All three values are written in one edit, so the complete flag is never stored without
        // the pharmacy and location ids.
        getPreferences(context).edit()
                .putString(SETUP_PHARMACY_ID, pharmacyId)
                .putString(SETUP_LOCATION_ID, locationId)
                .putBoolean(SETUP_COMPLETE, true)
                .apply();
    }

    /**
     * May be null while no pharmacy is loaded.
     */
    public void setAccountSettings(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }

    public boolean isInboxEnabled() {
        // False while no settings are loaded.
        return accountSettings != null && accountSettings.isInboxEnabled();
    }

    /**
     * The phone-onboarding flag of the pharmacy; null turns it off.
     */
    public void setPhoneOnboarding(Boolean phoneOnboarding) {
        // Checking for null avoids unboxing a null Boolean.
        this.phoneOnboarding = (phoneOnboarding != null && phoneOnboarding);
    }

    public boolean isPhoneOnboarding() {
        return phoneOnboarding;
    }

    public boolean isPhoneRegistration() {
        // The same flag as isPhoneOnboarding.
        return phoneOnboarding;
    }

    public boolean usesPhoneVerification() {
        // The same flag again; all three names always agree.
        return phoneOnboarding;
    }

    public boolean isRegistrationEnabled() {
        return registrationEnabled;
    }

    public boolean isAccountSetupDisabled() {
        return accountSetupDisabled;
    }
}
