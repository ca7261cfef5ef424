/*
 * Sends a text message into an existing conversation by posting the patient profile id and content
 * to inbox/conversation/<id>/message. It then stores the sent message locally and tells the
 * message list loader to reload. The conversation id goes in the URL path rather than the body.
 * The fields kept from the constructor fill the local row once the server returns the new message
 * id.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.InboxMessage;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.MessageListLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateMessageRequest extends UserTokenRequest<String> {

    private Account account;
    private String conversationId;
    private String patientProfileId;
    private String content;

    public CreateMessageRequest(Activity context, Account account, String conversationId, String patientProfileId,
                                String content,
                                BaseJsonRequest.ResponseListener<String> l) {
        super(context, Request.Method.POST,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .appendPath(conversationId)
                        .appendPath("message")
                        .build()
                        .toString(), account, l);
        this.account = account;
        this.conversationId = conversationId;
        this.patientProfileId = patientProfileId;
        this.content = content;
    }

    /**
     * Returns null, not a body, when either the content or the patient profile id is null or
     * empty.
     */
    @Override
    protected JSONObject buildBody() throws JSONException {
        JSONObject json = null;
        if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(patientProfileId)) {
            json = new JSONObject();
            json.put("patient_profile_id", patientProfileId);
            json.put("content", content);
        }
        return json;
    }

    /**
     * A false success flag throws RxNetworkException and skips the local write, and a missing
     * message_id makes getString throw JSONException, also before the write.
     */
    @Override
    protected String parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject json = new JSONObject(response);
        boolean ok = JsonUtils.getRequiredBoolean(json, "success");
        if(!ok) {
            throw new RxNetworkException("Create message unsuccessful");
        }

        String messageId = json.getString("message_id");

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        InboxMessage message = new InboxMessage();
        message.setAccountId(account.getAccountId());
        message.setMessageId(messageId);
        message.setConversationId(conversationId);
        message.setProfileId(patientProfileId);
        // The row is written as the patient's own text message, already viewed, with the device's
        // current time as its creation time, since none of these values are read from the reply.
        message.setUserType("patient");
        message.setContentType("text");
        message.setMessage(content);
        message.setViewed(true);
        message.setCreatedDateMillis(System.currentTimeMillis());

        MessagingDb.updateMessage(db, message);
        MessageListLoader.notifyMessageListChanged(context);

        return messageId;
    }
}
