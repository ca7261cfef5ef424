package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.PharmacyInfoRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.registration.PhoneRegistrationActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

/**
 * Drives the screens as a user does: the main looper, where Volley and the loaders deliver, is
 * idled until what the user waits for has appeared.
 */
public final class Screens {

    /** The screens launched since the test started. */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> SCREENS =
            new java.util.ArrayList<>();

    private Screens() {
    }

    /**
     * Gives Robolectric's network the name of its type, which Snowplow's mobile context reads:
     * ShadowNetworkInfo leaves it null and NetworkInfo's own constructor fails under it. A test class
     * lists it in its @Config shadows, so the network has it from the app's start.
     */
    @org.robolectric.annotation.Implements(android.net.NetworkInfo.class)
    public static class NamedNetworkInfo extends org.robolectric.shadows.ShadowNetworkInfo {
        @org.robolectric.annotation.Implementation
        protected String getTypeName() {
            // Gives the name of the network's type, e.g. "WIFI" for TYPE_WIFI.
            return android.net.ConnectivityManager.getNetworkTypeName(getType());
        }
    }

    /** Starts the stand-in server, waiting while another test run still holds its port. */
    private static void start(PharmacyServer server) throws Exception {
        // The fresh app is made once, before the server is tried.
        freshApp();
        for (int i = 0; ; i++) {
            try {
                server.start();
                return;
            } catch (java.net.BindException e) {
                // Up to 91 tries with 2 s between them, about 3 minutes, before the BindException
                // is thrown.
                if (i == 90) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
    }

    /** Starts the stand-in server with a fresh app before each test, and stops it after the test. */
    public static ExternalResource app(final PharmacyServer server) {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                start(server);
            }

            @Override
            protected void after() {
                // Settled before the server stops, so none of this test's requests still goes to
                // it.
                settle();
                server.stop();
            }
        };
    }

    /**
     * Each test has a fresh app; the singletons of the database helper and the request queue would
     * keep the last test's database and cached responses.
     */
    public static void freshApp() throws Exception {
        // the last test's screens would still take this test's database changes
        closeScreens();
        // Reads the private static "instance" field, so renaming it breaks this.
        java.lang.reflect.Field helper = RxDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((RxDatabaseHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        // made now with this test's app, so that a loader of the last test opens no stale database
        RxDatabaseHelper.getInstance(context());
        java.lang.reflect.Field queue = RxRequestQueue.class.getDeclaredField("instance");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            // Stopping the Volley queue halts its dispatcher threads, so they take no more of the
            // last test's requests.
            RxRequestQueue.getInstance().getRequestQueue(context()).stop();
            queue.set(null, null);
        }
    }

    /** Destroys the screens launched since the test started, which stops their loaders and polling. */
    private static void closeScreens() {
        // The list is copied and emptied first, so it is not changed while it is walked.
        java.util.List<org.robolectric.android.controller.ActivityController<?>> screens = new java.util.ArrayList<>(SCREENS);
        SCREENS.clear();
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            // Screens that are already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Destroys the screens that have finished, as Android does; Robolectric leaves them alive. */
    private static void destroyFinished() {
        for (org.robolectric.android.controller.ActivityController<?> screen : SCREENS) {
            // Only screens that called finish() and are still alive are taken down.
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /**
     * Ends a test: its screens closed, its requests cancelled, and what its background tasks still
     * post delivered now. The next test's start idles the main looper before its app exists, so a
     * late delivery there would run the app's code without an app.
     */
    private static void settle() {
        closeScreens();
        // The filter matches every request, so all of them are cancelled.
        RxRequestQueue.getInstance().getRequestQueue(context()).cancelAll(request -> true);
        // The cast gives access to the pool's active count and queue.
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Ends after 10 quiet rounds in a row (about 0.5 s) or after 200 rounds (about 10 s plus
        // idling).
        for (int i = 0, quiet = 0; quiet < 10 && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller and stops settling.
                Thread.currentThread().interrupt();
                return;
            }
            // A round counts as quiet only when the main looper is idle and no AsyncTask is
            // running or queued; any other round starts the count again.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
        }
        // JobIntentService keeps the first app's job scheduler; the next app's start enqueues into its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SQLiteDatabase db() {
        return RxDatabaseHelper.getInstance(context()).getWritableDatabase();
    }

    public static void until(Callable<Boolean> done) throws Exception {
        // 600 rounds, each moving the looper clock 50 ms, give the 30 s of the failure message.
        for (int i = 0; i < 600; i++) {
            // idleFor moves the clock on, so posts delayed by up to 50 ms run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Finished screens are destroyed each round, as Android would do.
            destroyFinished();
            if (done.call()) {
                return;
            }
            // Real time for background threads, such as Volley's and the AsyncTask pool, to make
            // progress.
            Thread.sleep(50);
        }
        throw new AssertionError("the screen did not get there in 30 s");
    }

    /** Lets the delayed steps of a screen (timeouts, fallbacks) run. */
    public static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        destroyFinished();
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> screen = Robolectric.buildActivity(activityClass, intent);
        SCREENS.add(screen);
        // setup() takes the screen through create, start, resume and visible.
        return screen.setup().get();
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(context(), activityClass));
    }

    /** Opens the next screen the given one started, once it has started one of that class. */
    public static <T extends Activity> T follow(final Activity from, final Class<T> activityClass) throws Exception {
        until(() -> {
            // A started intent for another class is taken off the queue, so the one for
            // activityClass can come next; an intent without a component is left in place.
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && !next.getComponent().getClassName().equals(activityClass.getName())) {
                shadowOf(from).getNextStartedActivity();
            }
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // The screen is built from the intent that was started, so it gets that intent's extras.
        return launch(activityClass, shadowOf(from).getNextStartedActivity());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar the screen shows, or null. */
    public static String snackbar(Activity activity) {
        // Searched from the decor view, where the snackbar is attached.
        View view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** The title of the latest dialog, whether it is a plain alert or an html_dialog. */
    public static String dialogTitle() {
        return dialogTitle(dialog());
    }

    private static String dialogTitle(Dialog dialog) {
        // An html_dialog has R.id.title; a plain AlertDialog has alertTitle. The dialog must have
        // one of the two.
        TextView title = dialog.findViewById(R.id.title);
        if (title == null) {
            title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        }
        return title.getText().toString();
    }

    /** The shown dialog with this title, or null. */
    public static Dialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The list can hold dialogs that have since been dismissed, so only those still
            // showing match.
            if (dialog.isShowing() && title.equals(dialogTitle(dialog))) {
                return dialog;
            }
        }
        return null;
    }

    public static void clickDialogButton(int which) {
        clickDialogButton(dialog(), which);
    }

    public static void clickDialogButton(Dialog dialog, int which) {
        // Both dialog classes have getButton, but they share no type that declares it.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idled so that whatever the button posts has run before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        destroyFinished();
    }

    /** The configuration the stand-in server serves for a pharmacy, to be changed by a test. */
    @SuppressWarnings("unchecked")
    public static org.json.JSONObject serverConfig(PharmacyServer server, String pharmacyId) throws Exception {
        // Reads the server's private "pharmacies" map. The object returned is the map's own entry,
        // so a test that changes it changes what is served.
        java.lang.reflect.Field pharmacies = PharmacyServer.class.getDeclaredField("pharmacies");
        pharmacies.setAccessible(true);
        return ((java.util.Map<String, org.json.JSONObject>) pharmacies.get(server)).get(pharmacyId);
    }

    public static PharmacyInfo pharmacy() {
        return PharmacyDb.getPharmacy(db());
    }

    public static Account account() {
        return RxQueries.queryAccount(db());
    }

    /**
     * Stores a pharmacy as choosing it in the search does: its configuration fetched from the
     * server and the chosen location as its default.
     */
    public static void storePharmacy(String pharmacyId, String locationId, boolean termsAccepted) throws Exception {
        // The listener does nothing; the wait below watches the database instead.
        RxRequestQueue.getInstance().addRequest(context(), new PharmacyInfoRequest(context(), pharmacyId,
                new BaseJsonRequest.ResponseListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean forcedUpgrade) {
                    }
                }));
        // Assigning a default location needs the pharmacy and at least one of its locations to be
        // stored.
        until(() -> pharmacy() != null && !PharmacyDb.getLocations(db(), pharmacy()).isEmpty());
        PharmacyDb.assignDefaultLocation(db(), pharmacy(), locationId);
        if (termsAccepted) {
            PharmacyInfo pharmacy = pharmacy();
            pharmacy.setTermsAccepted(true);
            PharmacyDb.savePharmacy(context(), db(), pharmacy);
        }
    }

    /**
     * Signs up on the phone registration screen: phone, the code the server sent, e-mail and
     * password. Returns the screen, which then waits for the account to load.
     */
    public static PhoneRegistrationActivity signUp(PharmacyServer server, String phone, String email) throws Exception {
        final PhoneRegistrationActivity screen = launch(PhoneRegistrationActivity.class);
        // The screen's loaders finish before the first input.
        until(() -> !screen.getSupportLoaderManager().hasRunningLoaders());
        type(screen, R.id.input, phone);
        click(screen, R.id.next_fab);
        until(() -> text(screen, R.id.prompt).equals(screen.getString(R.string.phone_verification_code_prompt)));
        // The code is looked up by digits only, e.g. "(12) 34-5" becomes "12345".
        type(screen, R.id.input, server.lastCodeSentTo(phone.replaceAll("\\D", "")));
        click(screen, R.id.next_fab);
        until(() -> text(screen, R.id.prompt).equals(screen.getString(R.string.add_email_prompt)));
        type(screen, R.id.input, email);
        click(screen, R.id.next_fab);
        until(() -> text(screen, R.id.prompt).equals(screen.getString(R.string.create_password_prompt)));
        click(screen, R.id.terms_button);
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        type(screen, R.id.input, "Secret12");
        click(screen, R.id.next_fab);
        // Sign-up is done once the account is stored.
        until(() -> account() != null);
        return screen;
    }
}
