/*
 * Shared helpers for the Robolectric tests. View queries wait through Screens.until, next follows
 * the activity a screen started, and app requests go through RxRequestQueue with their answer
 * captured in an AtomicReference. call makes raw HTTP calls to PharmacyServer on its default port.
 * signUp chains these helpers: it builds an account on the server step by step, stores the
 * pharmacy and the account in the app's database, and runs the app's user-data refresh, so a test
 * starts signed in.
 */
package com.teltarel.rxpharmacy.refill;

import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.PharmacyInfoRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.UserDataRefreshRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import pharmacyserver.PharmacyServer;

/**
 * Test support: the stand-in server's pharmacy "riverside" stored in the app, and a signed-in
 * account made on the server the way the sign-up screens make it, with one profile and its
 * medications, loaded into the app.
 */
public final class TestPharmacy {
    /**
     * Sent in every call's Authorization header, and also the id of the stored pharmacy and
     * account.
     */
    public static final String PHARMACY_ID = "riverside";

    private TestPharmacy() {}

    /** True when the view or one below it shows the text. */
    public static boolean shows(View view, String text) {
        // Only a shown TextView with exactly this text counts, so text in hidden views is ignored.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test in the loop condition skips views that have no children; every child
        // is searched depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the activity shows the text. */
    public static void awaitText(final Activity activity, final String text) throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity.getWindow().getDecorView(), text);
            }
        });
        // The check is repeated so that a wait that ends without the text fails with the text
        // named.
        assertTrue("not shown: " + text, shows(activity.getWindow().getDecorView(), text));
    }

    /** The row at the position of a list, once it is laid out. */
    public static View row(final Activity activity, int listId, final int position) throws Exception {
        final RecyclerView list = activity.findViewById(listId);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a laid-out holder is returned; a position past the adapter's end never
                // satisfies this wait.
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the activity that the given one started last, checking its type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed once; the activity is launched with that same intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Sends an app request and waits for its answer. */
    public static Object send(Context context, Request<?> request, final AtomicReference<Object> result) throws Exception {
        // Any non-null value ends the wait, so the caller must pass a fresh, empty reference.
        RxRequestQueue.getInstance().addRequest(context, request);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        assertNotNull("no answer from " + request.getUrl(), result.get());
        return result.get();
    }

    public static <T> BaseJsonRequest.ResponseListener<T> into(final AtomicReference<Object> result) {
        return new BaseJsonRequest.ResponseListener<T>() {
            @Override
            public void onSuccess(T response) {
                // A null success is stored as "done" so the wait in send still ends. An error is
                // stored as the VolleyError itself, so callers tell the two apart by type.
                result.set(response == null ? "done" : response);
            }

            @Override
            public void onError(VolleyError error) {
                result.set(error);
            }
        };
    }

    /** Stores the pharmacy with its locations and their properties, as the search flow does. */
    public static void storePharmacy(Context context) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // The listener takes a Boolean; only the fact that an answer arrived is used.
        send(context, new PharmacyInfoRequest(context, PHARMACY_ID, TestPharmacy.<Boolean>into(result)), result);
    }

    public static JSONObject call(String method, String path, String auth, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PharmacyServer.DEFAULT_PORT
                + "/v1/" + path).openConnection();
        // HttpURLConnection rejects PATCH as a request method, so it is sent as POST; the override
        // header always carries the real method.
        connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        connection.setRequestProperty("X-HTTP-Method-Override", method);
        // auth is empty before sign-up, and otherwise a LoginSignupToken or UserToken pair
        // beginning with a comma.
        connection.setRequestProperty("Authorization", "AppToken=test,PharmacyId=" + PHARMACY_ID + auth);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; any status of 300 or above throws with the method,
        // path and code.
        if (connection.getResponseCode() >= 300) {
            throw new IllegalStateException(method + " " + path + ": " + connection.getResponseCode());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // The loop stops at end of stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String text = bytes.toString("UTF-8").trim();
        // An empty body becomes an empty JSONObject, so calls whose answer is ignored still
        // succeed.
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Signs up on the server (phone, e-mail, HIPAA consent), adds the profile "Pat Doe" at
     * rs-downtown with a medication per Rx number and name pair, stores the pharmacy and the
     * account in the app and loads the account's data. Returns the profile id.
     */
    public static String signUp(PharmacyServer server, Context context, String... rxNumbersAndNames) throws Exception {
        String phone = "3145550100";
        String email = "pat@example.com";
        // The steps must run in this order, because each one uses a token or code from an earlier
        // step. The phone step gives the sign-up token, the password step gives the UserToken, and
        // the later steps use that token.
        String signup = ",LoginSignupToken=" + call("POST", "user/phone", "", new JSONObject().put("phone", phone))
                .getString("LoginSignupToken");
        // lastCodeSentTo reads back the code the server recorded for the phone or address, so
        // verification needs no real message.
        call("PATCH", "user/phone", signup, new JSONObject().put("verificationCode", server.lastCodeSentTo(phone)));
        call("POST", "user/email", signup, new JSONObject().put("emailAddress", email));
        JSONObject user = call("POST", "user", signup, new JSONObject().put("password", "secret1"));
        String token = user.getString("UserToken");
        String auth = ",UserToken=" + token;
        call("PATCH", "user/email", auth, new JSONObject().put("emailToken", server.lastCodeSentTo(email)));
        // The consent identifier fetched here is the one accepted in the next call.
        String policy = call("GET", "user/consent/hipaa", auth, null).getString("userConsentIdentifier");
        call("POST", "user/consent/hipaa", auth, new JSONObject().put("userConsentIdentifier", policy).put("accept", true));
        String profileId = call("POST", "user/profile", auth, new JSONObject().put("firstName", "Pat").put("lastName", "Doe")
                .put("dateOfBirth", "1970-01-02").put("phoneNumber", phone).put("defaultDeliveryType", "Pickup")
                .put("defaultLocationIdentifier", "rs-downtown")).getString("patientProfileIdentifier");
        // The varargs are read in Rx-number and name pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException; with none, no medication is added.
        for (int i = 0; i < rxNumbersAndNames.length; i += 2) {
            call("POST", "user/medication", auth, new JSONObject().put("patientProfileIdentifier", profileId)
                    .put("rxNumber", rxNumbersAndNames[i]).put("rxName", rxNumbersAndNames[i + 1]));
        }

        storePharmacy(context);
        Account account = new Account(PHARMACY_ID, user.getJSONObject("accountDetails").getString("accountIdentifier"));
        account.setUserToken(token);
        // The flags match the verification and consent steps just done on the server.
        account.setEmailVerified(true);
        account.setPromptHipaaConsent(false);
        RxQueries.saveAccount(RxDatabaseHelper.getInstance(context).getWritableDatabase(), account);
        // A bare Activity, set up through Robolectric, is built because UserDataRefreshRequest
        // takes an activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> result = new AtomicReference<>();
        // The Void listener turns a null success into "done", so send returns once the refresh has
        // answered.
        send(context, new UserDataRefreshRequest(activity, account, TestPharmacy.<Void>into(result)), result);
        return profileId;
    }
}
