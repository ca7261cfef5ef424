/*
 * Starts a new inbox conversation by posting the patient profile, pharmacy, location, subject and
 * first message to inbox/conversation with the account's user token. On a successful reply it
 * writes the new conversation into the local messaging database and tells the conversation loaders
 * to reload. The conversation id from the reply is the parsed result. The subject and message kept
 * from the constructor fill the local row, so the stored copy is what was sent rather than
 * anything echoed back.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.ConversationListLoader;
import com.teltarel.rxpharmacy.db.loader.ConversationLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateConversationRequest extends UserTokenRequest<String> {

    /**
     * Kept here as well as passed to super, because buildBody and parseResponse need the pharmacy
     * and account ids.
     */
    private Account account;
    /**
     * These four values go into the body as they are, and each must be non-empty or no body is
     * built.
     */
    private String patientProfileId;
    private String locationId;
    private String subject;
    private String message;

    public CreateConversationRequest(Activity context,
                                     Account account,
                                     String patientProfileId,
                                     String locationId,
                                     String subject,
                                     String message,
                                     BaseJsonRequest.ResponseListener<String> l) {
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .build()
                        .toString(), account, l);
        this.account = account;
        this.patientProfileId = patientProfileId;
        this.locationId = locationId;
        this.subject = subject;
        this.message = message;
    }

    /**
     * Returns null instead of a body unless the account is set, all four strings are non-empty and
     * the account has a non-empty pharmacy id; an empty string counts the same as null here.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        if(account != null) {
            if(!TextUtils.isEmpty(patientProfileId) && !TextUtils.isEmpty(locationId) &&
                    !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(message)) {
                String pharmacyId = account.getPharmacyId();
                if(!TextUtils.isEmpty(pharmacyId)) {
                    JSONObject json = new JSONObject();
                    json.put("patient_profile_id", patientProfileId);
                    json.put("pharmacy_id", pharmacyId);
                    json.put("location_id", locationId);
                    json.put("subject", subject);
                    json.put("message", message);
                    return json;
                }
            }
        }
        return null;
    }

    /**
     * A reply whose success flag is false becomes an RxNetworkException before anything is stored.
     */
    @Override
    protected String parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject json = new JSONObject(response);
        boolean ok = JsonUtils.getRequiredBoolean(json, "success");
        if(!ok) {
            throw new RxNetworkException("Create conversation unsuccessful");
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // org.json's getString throws JSONException when conversation_id or patient_profile_id is
        // missing, and both reads come before updateConversation, so such a reply stores nothing.
        String conversationId = json.getString("conversation_id");
        Conversation conversation = new Conversation();
        conversation.setAccountId(account.getAccountId());
        conversation.setConversationId(conversationId);
        conversation.setPatientProfileId(json.getString("patient_profile_id"));
        conversation.setSubject(subject);
        conversation.setMessage(message);
        // The user has just written this conversation, so it is stored as read and stamped with
        // the device's current time.
        conversation.setUnread(false);
        conversation.setUpdatedDateMillis(System.currentTimeMillis());

        MessagingDb.updateConversation(db, conversation);
        // Both loaders are notified only after the write, so they reload data that already
        // includes the new row.
        ConversationLoader.notifyConversationChanged(context);
        ConversationListLoader.notifyConversationListChanged(context);
        
        return conversationId;
    }
}
