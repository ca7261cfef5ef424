package com.teltarel.rxpharmacy.network;

import android.content.Context;

import com.teltarel.rxpharmacy.data.InboxUser;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies the server's message consent flag onto the profile's InboxUser, saves it and refreshes
 * loaders.
 */
public class UserConsentHelper {
    /**
     * Updates the message consent for the profile's InboxUser
     *
     * @param context The context
     * @param jsonUser The JSON response from the server
     * @param patientProfile The current user's profile
     * @throws JSONException Throws JSON parse error
     */
    public static void updateMessageConsent(final Context context, final JSONObject jsonUser,
                                            final PatientProfile patientProfile
    ) throws JSONException {
        // Check for missing data
        if (context == null || jsonUser == null || patientProfile == null) {
            // Missing arguments are a silent no-op, not an error.
            return;
        }

        // Get the current user's json data
        JSONObject userJson = jsonUser.getJSONObject("user");

        // Get the InboxUser from the patient profile
        InboxUser inboxUser = patientProfile.getInboxUser();

        // Get the current value for message consent, defaulting to false
        boolean hasConsented = JsonUtils.getBooleanOrDefault(userJson, "message_consent", false);

        // Update the user profile setting
        inboxUser.setMessageConsent(hasConsented);

        // Persist the changes to the InboxUser table
        MessagingDb.updateInboxUser(RxDatabaseHelper.getInstance(context).getWritableDatabase(), inboxUser);

        // Refresh the data loaders
        RxDataLoader.refreshAll(context);
    }
}
