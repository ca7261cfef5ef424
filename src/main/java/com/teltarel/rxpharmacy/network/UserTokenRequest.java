/*
 * Adds user-token authentication on top of the pharmacy id. The auth token becomes the pharmacy
 * part followed by a UserToken part whenever the request has a session with a non-empty token. The
 * session constructor wraps the caller's listener. An HTTP 401 on a request that carried a user
 * token shows a login-expired dialog and is passed on as RxUserTokenExpiredException. Choosing
 * Sign in signs the user out first and opens registration only after the sign-out completes.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.db.asynctask.SignOutTask;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import java.net.HttpURLConnection;

/**
 *
 * An implementation of a request which uses a user account for authentication.
 *
 */
public abstract class UserTokenRequest<T> extends PharmacyRequest<T> {
    /** Shows the expired login dialog */
    private static void showLoginExpiredDialog(final Context context) {
        // The dialog needs a live Activity. A plain Context or a finishing Activity gets no
        // dialog, but the error is still passed on.
        if(!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        final Activity activity = ((Activity) context);
        // The dialog is built on the platform's light Material dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.login_expired_dialog_title);
        builder.setMessage(R.string.login_expired_dialog_message);
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user is signed out before the registration screen opens, and that screen
                // starts only once the sign-out calls back.
                new SignOutTask(activity, new SignOutTask.Callback() {
                    @Override
                    public void onComplete() {
                        RegistrationActivity.start(activity);
                    }
                }).start();
            }
        });

        Dialog dialog = builder.create();
        // The title bar is requested off before show, because window features can be changed only
        // before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Null when the request was built with only a pharmacy id. In that case getAuthToken sends the
     * pharmacy part alone.
     */
    protected Account session;

    /**
     * Authenticates by pharmacy only, so the expiry handling of the session constructor does not
     * apply.
     */
    public UserTokenRequest(Activity activity, int method, String requestURL, String pharmacyId, ResponseListener<T> listener) {
        super(activity, method, requestURL, pharmacyId, listener);

        this.session = null;
    }

    public UserTokenRequest(Context context, int method, String requestURL, Account session, ResponseListener<T> listener) {
        // session.getPharmacyId() is called here, so this constructor needs a non-null session.
        super(context, method, requestURL, session.getPharmacyId(), new ResponseListener<T>() {
            @Override
            public void onError(VolleyError error) {
                String userToken = session == null ? null : session.getUserToken();
                NetworkResponse response = error.networkResponse;

                // if auth failure, app needs a new user token, optionally display message
                if(!TextUtils.isEmpty(userToken) && response != null && response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Shown only when a user token was sent, since a 401 without one cannot mean
                    // that the login expired.
                    showLoginExpiredDialog(context);
                    // Wrapping the 401 lets listeners tell an expired login apart from other
                    // failures.
                    error = new RxUserTokenExpiredException(response);
                }

                // The caller's listener always receives the error, whether or not it was replaced.
                listener.onError(error);
            }

            @Override
            public void onSuccess(T response) {
                listener.onSuccess(response);
            }
        });

        this.session = session;
    }

    /** Each user needs to authorize themselves. */
    @Override
    protected String getAuthToken() {
        // For example, pharmacy id p1 and user token t9 give PharmacyId=p1,UserToken=t9.
        String pharmacyAuth = super.getAuthToken();
        String userToken = session == null ? null : session.getUserToken();

        // With no user token the result is just the pharmacy part, such as PharmacyId=p1. With no
        // pharmacy id it is null, even if a user token exists.
        if(TextUtils.isEmpty(pharmacyAuth) || TextUtils.isEmpty(userToken)) {
            return pharmacyAuth;
        } else {
            return pharmacyAuth + ",UserToken=" + userToken;
        }
    }
}
