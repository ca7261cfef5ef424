/*
 * Sends each network request class through RxRequestQueue to a fake pharmacy server, then checks
 * what reaches the listener and the local database. One listener fills the shared result holder.
 * send clears that holder before each request and polls it while idling the main looper. Each test
 * therefore reads a request's outcome as a plain return value: the response, "no content" for an
 * empty success, or the error. The tests cover stored configuration, phone verification, sign-out
 * on a bad user token, and how a server error message reaches an RxResponseListener.
 */
package com.teltarel.rxpharmacy.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.LoginResult;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.PharmacyLocation;
import com.teltarel.rxpharmacy.db.PharmacyDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /** What a request delivered: its response, or its error. */
    private final AtomicReference<Object> result = new AtomicReference<>();

    private final BaseJsonRequest.ResponseListener<Object> listener = new BaseJsonRequest.ResponseListener<Object>() {
        @Override
        public void onSuccess(Object response) {
            // An empty success is stored as "no content", so send can tell it apart from null,
            // which means no answer yet.
            result.set(response == null ? "no content" : response);
        }

        @Override
        public void onError(VolleyError error) {
            result.set(error);
        }
    };

    @SuppressWarnings("unchecked")
    private <T> BaseJsonRequest.ResponseListener<T> listener() {
        // Casting through the wildcard lets the one Object listener serve as each request's typed
        // listener, and since generic types are erased no check happens at runtime.
        return (BaseJsonRequest.ResponseListener<T>) (BaseJsonRequest.ResponseListener<?>) listener;
    }

    /** Sends the request and idles the main looper, where Volley delivers, until it answers. */
    private Object send(Request<?> request) throws InterruptedException {
        // Clears the outcome of an earlier request, so the wait below is for this one.
        result.set(null);
        RxRequestQueue.getInstance().addRequest(context, request);
        // Waits at most 200 rounds of 50 ms each, about ten seconds, before the assertion below
        // fails.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no answer from " + request.getUrl(), result.get());
        return result.get();
    }

    @Test
    public void postalCodeSearchReturnsTheLocationsNearIt() throws Exception {
        ArrayList<PharmacyLocation> found = (ArrayList<PharmacyLocation>) send(
                new LocationsRequest(context, "63101", this.<ArrayList<PharmacyLocation>>listener()));

        // Postal code 63101 yields three locations, and the first is Riverside's downtown
        // location.
        assertEquals(3, found.size());
        assertEquals("rs-downtown", found.get(0).getLocation().getIdentifier());
        assertEquals("Riverside Pharmacy", found.get(0).getPharmacyInfo().getName());
    }

    @Test
    public void pharmacyConfigurationIsStored() throws Exception {
        // A successful maple configuration request answers Boolean.FALSE and writes the pharmacy
        // and its two locations to the database.
        assertEquals(Boolean.FALSE, send(new PharmacyInfoRequest(context, "maple", this.<Boolean>listener())));

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getReadableDatabase();
        PharmacyInfo stored = PharmacyDb.getPharmacy(db);
        assertEquals("Maple Street Drug", stored.getName());
        assertEquals(2, PharmacyDb.getLocations(db, stored).size());
    }

    @Test
    public void configurationWithAPackageLackingItsPropertiesKeepsTheStoredProperties() throws Exception {
        send(new PharmacyInfoRequest(context, "maple", this.<Boolean>listener()));
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getReadableDatabase();
        PharmacyInfo stored = PharmacyDb.getPharmacy(db);
        assertEquals(120, PharmacyDb.getLocationProperties(db, stored).get("ms-main").getCommentMaxLength());

        // Removing the properties from the first package makes the next configuration reply
        // incomplete.
        server.configuration("maple").getJSONArray("package").getJSONObject(0).remove("properties");
        // Clearing Volley's cache makes the request reach the server again instead of reusing the
        // earlier reply.
        RxRequestQueue.getInstance().getRequestQueue(context).getCache().clear();
        assertTrue(send(new PharmacyInfoRequest(context, "maple", this.<Boolean>listener())) instanceof VolleyError);

        // The failed request leaves the stored pharmacy properties and the location's limit of 120
        // as they were.
        assertNotNull("pharmacy properties", PharmacyDb.getPharmacyProperties(db, stored));
        assertEquals(120, PharmacyDb.getLocationProperties(db, stored).get("ms-main").getCommentMaxLength());
    }

    @Test
    public void phoneVerificationPatchCarriesTheCode() throws Exception {
        LoginResult login = (LoginResult) send(
                new CheckPhoneRequest(context, "riverside", "(314) 555-0142", this.<LoginResult>listener()));
        // The server records the code under the phone number's digits only, here 3145550142.
        String code = server.lastCodeSentTo("3145550142");

        // Prefixing six zeros to the real code makes it wrong.
        Object wrong = send(new PhoneVerifyRequest(context, "riverside", login.getToken(), "000000" + code, this.<Void>listener()));
        assertTrue(wrong instanceof VolleyError);
        // The correct code succeeds with an empty body, which the listener turns into "no
        // content".
        assertEquals("no content", send(new PhoneVerifyRequest(context, "riverside", login.getToken(), code, this.<Void>listener())));
    }

    @Test
    public void badUserTokenSignsOut() throws Exception {
        // A started activity gives the sign-out dialog a window to show in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Account account = new Account("riverside", "account-1");
        account.setUserToken("expired-token");
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveAccount(db, account);

        // The expired token makes the request fail with RxUserTokenExpiredException and show a
        // dialog.
        assertTrue(send(new ResendEmailRequest(activity, account, this.<Void>listener())) instanceof RxUserTokenExpiredException);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 100 rounds of 50 ms, about five seconds, for the dialog's button to start
        // the next activity.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("com.teltarel.rxpharmacy.registration.RegistrationActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Signing out removes the saved account as well as opening registration.
        assertNull(RxQueries.queryAccount(db));
    }

    @Test
    public void errorReplyMessageReachesTheCaller() throws Exception {
        final AtomicReference<String> message = new AtomicReference<>();
        // RxResponseAdapter wraps an RxResponseListener, and the three-digit code 631 draws an
        // error reply. The reply's message is stored before result is set, so send stops waiting
        // only once the message is in place.
        send(new LocationsRequest(context, "631", new RxResponseAdapter<>("search", new RxResponseListener<ArrayList<PharmacyLocation>>() {
            @Override
            public void onResponse(ArrayList<PharmacyLocation> response) {
                result.set(response);
            }

            @Override
            public void onError(RxErrorResponse error) {
                message.set(error.getMessage());
                result.set(error);
            }
        })));

        // The server's message reaches onError unchanged.
        assertEquals("A five digit postal code is required", message.get());
    }
}
