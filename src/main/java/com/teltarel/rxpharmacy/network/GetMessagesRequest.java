/*
 * Fetches one page of messages for a conversation, stores each as an InboxMessage row and returns
 * the id of the last pharmacist message stored from that page. The constructor builds a GET URL
 * from the conversation id, the current InboxPaging page and a page size of ten. parseResponse
 * checks the success flag, advances paging, normalises each entry by content type and upserts it
 * through MessagingDb. Entries with a bad date, a missing field or an empty type are logged and
 * skipped, and the message list loader is notified once at the end.
 */
package com.teltarel.rxpharmacy.network;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.ActionBanner;
import com.teltarel.rxpharmacy.data.InboxMessage;
import com.teltarel.rxpharmacy.data.UnsupportedActionBanner;
import com.teltarel.rxpharmacy.data.UnsupportedPromptBanner;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.MessageListLoader;
import com.teltarel.rxpharmacy.inbox.InboxPaging;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesRequest extends UserTokenRequest<String> {

    private Account account;
    /**
     * Shared with the caller: its page goes into the URL at construction and is advanced once per
     * successful parse.
     */
    private InboxPaging inboxPaging;

    public GetMessagesRequest(Activity activity, Account account, String conversationId, InboxPaging inboxPaging, ResponseListener<String> responseListener) {
        super(activity, Method.GET,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .appendPath(conversationId)
                        .appendPath("messages")
                        .appendQueryParameter("page", "" + inboxPaging.getPage())
                        .appendQueryParameter("pageItems", "10")
                        .build().toString(),
                account, responseListener);
        this.account = account;
        this.inboxPaging = inboxPaging;
    }

    private void flagUnknown(InboxMessage message) {
        // Mark the content type as unsupported
        message.setContentType("unknown");
    }

    /**
     * Returns null when no pharmacist message on the page was stored; otherwise the id of the last
     * one in array order.
     */
    @Override
    protected String parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject container = new JSONObject(response);
        if (!JsonUtils.getRequiredBoolean(container, "success")) {
            throw new RxNetworkException("Get messages unsuccessful");
        }

        JSONArray messages = container.getJSONArray("messages");
        // Taken from the response, not the constructor argument, and applied to every message and
        // to attachment URLs.
        String conversationId = JsonUtils.getRequiredString(container, "conversation_id");

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        String latestPharmacyMessageId = null;
        // Advanced before the loop, whatever the entries contain, so a page where every message is
        // skipped still moves paging on.
        inboxPaging.nextPage();
        for (int i = 0; i < messages.length(); i++) {
            String current = null;
            try {
                JSONObject messageContainer = messages.getJSONObject(i);
                current = messageContainer.getString("inbox_message_id");
                String timeString = JsonUtils.getRequiredString(messageContainer, "created_date");
                Long timeMillis = NetworkUtils.parseDate(timeString);
                if (timeMillis == null) {
                    RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Skipped message: " + current + " msg: " + "Time cannot be null");
                    continue;
                }

                String type = JsonUtils.getRequiredString(messageContainer, "content_type");

                InboxMessage message = new InboxMessage();
                message.setAccountId(account.getAccountId());
                message.setMessageId(current);
                message.setConversationId(conversationId);
                message.setProfileId(JsonUtils.getStringOrDefault(messageContainer, "patient_profile_id", null));
                message.setInboxUserId(JsonUtils.getStringOrDefault(messageContainer, "inbox_user_id", null));
                message.setUserType(JsonUtils.getRequiredString(messageContainer, "user_type"));
                message.setContentType(type);
                // Required even for attachments, whose stored message text is then replaced by a
                // download URL below.
                message.setMessage(JsonUtils.getRequiredString(messageContainer, "content"));
                message.setViewed(JsonUtils.getOptionalBoolean(messageContainer, "viewed", false));
                message.setCreatedDateMillis(timeMillis);

                String backupMessageUrl = JsonUtils.getStringOrDefault(messageContainer, "content_backup_url", null);
                message.setBackupUrl(backupMessageUrl);
                String backupMessageSnippet = JsonUtils.getStringOrDefault(messageContainer, "content_backup_text", null);
                message.setBackupText(backupMessageSnippet);

                // The check comes after all fields are set, but continue skips the database write,
                // so a message with an empty type is not stored at all.
                if (TextUtils.isEmpty(type)) {
                    RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Message type empty: " + current + " msg: " + "Content type cannot be null");
                    continue;
                }

                switch (type) {
                    case "attachment":
                        // The message text becomes the attachment endpoint for this conversation
                        // and message id, built from the same base URL and API version as the
                        // request.
                        String path = Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                                .appendPath(context.getString(R.string.rx_api_version))
                                .appendPath("inbox")
                                .appendPath("conversation")
                                .appendPath(conversationId)
                                .appendPath("message")
                                .appendPath(current)
                                .appendPath("attachment")
                                .build().toString();
                        message.setMessage(path);
                        break;
                    case "text":
                        // Do nothing
                        break;
                    case "call_to_action":
                        // A null action skips the message without storing it; an
                        // UnsupportedActionBanner or UnsupportedPromptBanner action is stored but
                        // flagged unknown.
                        ActionBanner action = message.getAction();
                        if (action == null) {
                            RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Skipped CTA message: " + current);
                            continue;
                        }
                        if (action instanceof UnsupportedActionBanner || action instanceof UnsupportedPromptBanner) {
                            // These action kinds are not supported
                            flagUnknown(message);
                        }
                        break;
                    default:
                        // Unsupported content type
                        flagUnknown(message);
                }

                // Reached only by messages that passed the date, type and action checks.
                MessagingDb.updateMessage(db, message);

                // Compared against the stored user type, so each later pharmacist message on the
                // page replaces the earlier id.
                if ("pharmacist".equals(message.getUserType())) {
                    latestPharmacyMessageId = current;
                }
            } catch (JSONException e) {
                // Skip this message if it fails to load
                RemoteLogger.getInstance().logVerbose("GetMessagesRequest", "Skipped message: " + current + " msg: " + e.getMessage());
            }
        }

        MessageListLoader.notifyMessageListChanged(context);
        return latestPharmacyMessageId;
    }
}
