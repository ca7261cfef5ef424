package com.teltarel.rxpharmacy.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

/**
 * Entry to registration with no screen of its own: without an account it opens phone
 * registration, with one the account screen. The target is reused when it is already open, since
 * the landing screen asks again on every reload.
 */
public class RegistrationActivity extends Activity {

    /**
     * The keys carry the package prefix, since every extra is copied onto the target's intent.
     */
    private static final String EXTRA_SHOULD_FINISH = "rxpharmacy.registration.EXTRA_SHOULD_FINISH";
    private static final String EXTRA_HAS_ACCOUNT = "rxpharmacy.registration.EXTRA_HAS_ACCOUNT";
    private static final String EXTRA_REFILL_ID = "rxpharmacy.registration.EXTRA_REFILL_ID";

    /**
     * Registration for the stored account; the account screen closes once registration is
     * complete.
     */
    public static void start(Activity activity) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, RegistrationActivity.class);
        intent.putExtra(EXTRA_SHOULD_FINISH, true);
        activity.startActivity(intent);
    }

    /**
     * The account screen for the given account, which stays open; phone registration without one.
     */
    public static void start(Activity activity, Account account) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, RegistrationActivity.class);
        // With this extra set, onCreate uses the caller's account and skips the database query.
        intent.putExtra(EXTRA_SHOULD_FINISH, false);
        intent.putExtra(EXTRA_HAS_ACCOUNT, account != null);
        activity.startActivity(intent);
    }

    /**
     * Sign-up after a guest refill; the refill id travels along with the registration.
     */
    public static void launch(Activity activity, String submittedRefillId) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, RegistrationActivity.class);
        intent.putExtra(EXTRA_SHOULD_FINISH, true);
        intent.putExtra(EXTRA_REFILL_ID, submittedRefillId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean hasAccount;
        // With no caller's answer, the account stored in the database decides.
        if (intent.hasExtra(EXTRA_HAS_ACCOUNT)) {
            hasAccount = intent.getBooleanExtra(EXTRA_HAS_ACCOUNT, false);
        } else {
            Account account = RxQueries.queryAccount(RxDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase());
            hasAccount = account != null;
        }

        Intent target = new Intent(this, hasAccount ? AccountInfoActivity.class : PhoneRegistrationActivity.class);
        // All extras are forwarded, including the finish flag and the refill id, for the target to
        // read.
        target.putExtras(intent);
        // An open target is brought to the front and handed the new intent, and the screens above
        // it close.
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(target);

        // Finished at once so that this screen never stays in the back stack.
        finish();
    }
}
