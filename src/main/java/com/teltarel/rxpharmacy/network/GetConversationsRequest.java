/*
 * Fetches one page of inbox conversation activity for a patient profile and stores each
 * conversation locally. The constructor builds a GET URL from the profile id, the current page of
 * the shared InboxPaging and a fixed page size of ten. parseResponse checks the success flag,
 * advances paging, and turns each array entry into a Conversation with a preview snippet and an
 * unread flag, upserting it through MessagingDb. Entries that fail to parse are logged and
 * skipped, so one bad conversation does not drop the page. Afterwards it updates message consent
 * for the profile and notifies the conversation and data loaders.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.ConversationLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.inbox.InboxPaging;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConversationsRequest extends UserTokenRequest<Void> {

    private Account account;
    private PatientProfile patientProfile;
    /**
     * Shared with the caller: its page goes into the URL at construction and is advanced once per
     * successful parse, so the next request built from it asks for the following page.
     */
    private InboxPaging inboxPaging;

    public GetConversationsRequest(Context context, Account account, PatientProfile patientProfile, InboxPaging inboxPaging, ResponseListener<Void> responseListener) {
        super(context, Method.GET,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversations")
                        .appendPath(patientProfile.getProfileId())
                        .appendPath("activity")
                        .appendQueryParameter("page", "" + inboxPaging.getPage())
                        .appendQueryParameter("pageItems", "10")
                        .build().toString(),
                account, responseListener);
        this.account = account;
        this.patientProfile = patientProfile;
        this.inboxPaging = inboxPaging;
    }

    /**
     * Derives the snippet for a call_to_action message from its JSON content. Only a nav_to action
     * whose activity is survey returns its action_title; any other action type or activity falls
     * out of both switches, which have no default, so it flags the conversation unknown and
     * returns the generic action-required string. For example
     * {"action_type":"nav_to","nav_to":{"activity":"survey"},"action_title":"T"} returns "T",
     * while action_type "open_url" gets the fallback. Malformed content throws JSONException,
     * which the caller treats as a skipped conversation.
     */
    private String resolveAction(Conversation conversation, String json) throws JSONException {
        JSONObject container = new JSONObject(json);

        String actionType = JsonUtils.getRequiredString(container, "action_type");
        if (TextUtils.isEmpty(actionType)) {
            throw new JSONException("Action type cannot be empty");
        }

        switch (actionType) {
            case "nav_to":
                String activity = JsonUtils.getRequiredString(container.getJSONObject("nav_to"), "activity");
                if (TextUtils.isEmpty(activity)) {
                    throw new JSONException("Navto action cannot be empty");
                }

                switch (activity) {
                    case "survey":
                        return JsonUtils.getRequiredString(container, "action_title");
                }
        }

        // Fallback for unsupported actions
        flagUnknown(conversation);
        return context.getString(R.string.action_required);
    }

    /**
     * Replaces any content type already set, so order matters: it must run after
     * setContentType(type), or the real type would overwrite the flag.
     */
    private void flagUnknown(Conversation conversation) {
        // Mark the content type as unsupported
        conversation.setContentType("unknown");
    }

    @Override
    protected Void parseResponse(String response) throws RxNetworkException, JSONException {
        JSONObject container = new JSONObject(response);
        // A false success flag fails the whole request before any row is written or the page is
        // advanced.
        if (!JsonUtils.getRequiredBoolean(container, "success")) {
            throw new RxNetworkException("Get conversations unsuccessful");
        }

        JSONArray conversations = container.getJSONArray("conversations_activity");
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

        // Advanced before the loop, however many entries parse, so even a page where every
        // conversation is skipped moves paging forward.
        inboxPaging.nextPage();
        for (int i = 0; i < conversations.length(); i++) {
            // Kept outside the try so the catch can log which conversation failed; it stays null
            // if the id itself is missing.
            String current = null;
            try {
                JSONObject conversationContainer = conversations.getJSONObject(i);
                current = conversationContainer.getString("inbox_conversation_id");

                String timeString = JsonUtils.getRequiredString(conversationContainer, "activity_date");
                // A null result means the date did not parse; the conversation is skipped with a
                // log entry rather than stored without an activity time.
                Long timeMillis = NetworkUtils.parseDateWithFormat(timeString, "yyyy-MM-dd HH:mm:ss");
                if (timeMillis == null) {
                    RemoteLogger.getInstance().logVerbose("GetConversationsRequest", "Skipped conversation: " + current + " msg: " + "Time cannot be null");
                    continue;
                }

                Conversation conversation = new Conversation();
                String snippet = null;
                boolean viewed = false;

                // latest_message is optional: without it the snippet stays null and viewed stays
                // false, so the conversation is stored as unread.
                JSONObject latestMessage = conversationContainer.optJSONObject("latest_message");
                if (latestMessage != null) {
                    String content = JsonUtils.getStringOrDefault(latestMessage, "content", null);
                    String type = JsonUtils.getRequiredString(latestMessage, "content_type");
                    String sender = JsonUtils.getRequiredString(latestMessage, "user_type");
                    viewed = JsonUtils.getOptionalBoolean(latestMessage, "viewed", false);

                    conversation.setContentType(type);

                    // Patient messages count as viewed
                    if ("patient".equals(sender)) {
                        viewed = true;
                    }

                    // text uses the raw content, attachment a fixed string, call_to_action the
                    // result of resolveAction, and any other type is flagged unknown with the
                    // action-required string. An empty type leaves the snippet null and keeps the
                    // content type as sent.
                    if (!TextUtils.isEmpty(type)) {
                        switch (type) {
                            case "text":
                                snippet = content;
                                break;
                            case "attachment":
                                snippet = context.getString(R.string.conversation_list_attachment_snippet);
                                break;
                            case "call_to_action":
                                snippet = resolveAction(conversation, content);
                                break;
                            default:
                                // Unsupported content type
                                flagUnknown(conversation);
                                snippet = context.getString(R.string.action_required);
                        }
                    }
                }

                conversation.setAccountId(account.getAccountId());
                conversation.setConversationId(current);
                // These fields are read after the snippet is resolved, so if one is missing the
                // whole conversation is dropped through the catch.
                conversation.setProfileId(JsonUtils.getRequiredString(conversationContainer, "patient_profile_id"));
                conversation.setPatientInboxUserId(JsonUtils.getRequiredString(conversationContainer, "patient_inbox_user_id"));
                conversation.setPharmacistInboxUserId(JsonUtils.getStringOrDefault(conversationContainer, "pharmacist_inbox_user_id", null));
                conversation.setSubject(JsonUtils.getRequiredString(conversationContainer, "subject"));
                conversation.setSnippet(snippet);
                conversation.setUnread(!viewed);
                conversation.setLastActivity(timeMillis);

                MessagingDb.updateConversation(db, conversation);
            } catch (JSONException e) {
                // Skip this conversation if it fails to load
                RemoteLogger.getInstance().logVerbose("GetConversationsRequest", "Skipped conversation: " + current + " msg: " + e.getMessage());
            }
        }

        // Runs on the top-level response after the loop, so consent is updated even when every
        // conversation was skipped.
        UserConsentHelper.updateMessageConsent(context, container, patientProfile);
        ConversationLoader.notifyConversationChanged(context);
        RxDataLoader.refreshAll(context);
        return null;
    }
}
