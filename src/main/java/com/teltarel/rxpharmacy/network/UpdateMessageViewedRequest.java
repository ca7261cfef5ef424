/*
 * Marks one message in a conversation as viewed on the server with a user-token PUT, and copies
 * that change to local state only once the server confirms it. If the response's success flag is
 * false, RxNetworkException is raised before any local change, so the database and loaders stay as
 * they were. On success the conversation row is marked read, and the conversation, conversation
 * list and shared data loaders are refreshed.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.ConversationListLoader;
import com.teltarel.rxpharmacy.db.loader.ConversationLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to send notification that a conversation has been viewed.
 */
public class UpdateMessageViewedRequest extends UserTokenRequest<Void> {

    private Conversation conversation;

    /**
     * messageId becomes one path segment; appendPath percent-encodes it, so a slash inside an id
     * cannot add extra segments.
     */
    public UpdateMessageViewedRequest(Activity activity, Account userInfo, Conversation conversation,
                                      String messageId, ResponseListener<Void> listener) {
        // conversation is dereferenced to build the URL, so it must not be null. Example path:
        // <base>/<version>/inbox/conversation/<conversationId>/message/<messageId>.
        super(activity, Request.Method.PUT,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon().
                        appendPath(activity.getString(R.string.rx_api_version)).
                        appendPath("inbox").appendPath("conversation").
                        appendPath(conversation.getConversationId()).
                        appendPath("message").
                        appendPath(messageId).
                        build().
                        toString(),
                userInfo,
                listener);
        this.conversation = conversation;
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject json = new JSONObject(response);
        // Only an explicit true counts; false ends with an exception and skips every local update
        // below.
        boolean isSuccess = JsonUtils.getRequiredBoolean(json, "success");
        if (!isSuccess) {
            throw new RxNetworkException("Update message viewed unsuccessful");
        }

        if (conversation != null) {
            // Store the viewed state locally and refresh the conversation loaders
            SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
            // Changes the same Conversation object the caller passed in, so the caller's copy
            // reads as not unread too.
            conversation.setUnread(false);
            MessagingDb.updateConversation(db, conversation);
            ConversationLoader.notifyConversationChanged(context);
            ConversationListLoader.notifyConversationListChanged(context);
            // The unread counts behind the Inbox tab's badge are reloaded too.
            RxDataLoader.refreshAll(context);
        }

        return null;
    }
}
