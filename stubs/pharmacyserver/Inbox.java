/*
 * Part of the stand-in pharmacy web service (see PharmacyServer): the secure-message inbox.
 * Conversations between a patient profile and the pharmacy, their messages with attachments
 * (multipart upload, download of the bytes), paging, viewed flags and the message consent.
 * Pharmacists answer through PharmacyServer.pharmacistReply.
 */
package pharmacyserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pharmacyserver.Accounts.Account;
import pharmacyserver.PharmacyServer.Call;
import pharmacyserver.PharmacyServer.HttpError;
import pharmacyserver.PharmacyServer.Reply;

class Inbox {

    private static class Conversation {
        String id;
        Account account;
        String profileId;
        String locationId;
        String subject;
        String pharmacistId;
        final List<Message> messages = new ArrayList<>();
    }

    private static class Message {
        String id;
        String userType;
        String contentType;
        String content;
        String inboxUserId;
        boolean viewed;
        long created;
        byte[] bytes;
        String mimeType;
        String backupUrl;
        String backupText;
    }

    private final PharmacyServer server;

    private final List<Conversation> conversations = new ArrayList<>();

    private int nextId = 1;

    Inbox(PharmacyServer server) {
        this.server = server;
    }

    Reply route(Call call, List<String> api) throws HttpError, JSONException {
        Account account = server.accounts.account(call);
        int size = api.size();
        if (call.is("GET") && size == 4 && api.get(1).equals("conversations") && api.get(3).equals("activity")) {
            return activity(call, account, api.get(2));
        }
        if (call.is("POST") && size == 2 && api.get(1).equals("conversation")) {
            return create(call, account);
        }
        if (call.is("POST") && size == 4 && api.get(1).equals("user") && api.get(3).equals("consent")) {
            account.messageConsent = true;
            return Reply.success();
        }
        if (size < 4 || !api.get(1).equals("conversation")) {
            throw new HttpError(404, "No such resource");
        }
        Conversation conversation = conversation(account, api.get(2));
        String last = api.get(size - 1);
        if (call.is("GET") && size == 4 && last.equals("messages")) {
            return messages(call, conversation);
        }
        if (call.is("POST") && size == 4 && last.equals("message")) {
            JSONObject body = call.json();
            if (body.optString("content").isEmpty()) {
                throw new HttpError(400, "content required");
            }
            Message message = add(conversation, "patient", "text", body.getString("content"));
            return Reply.json(new JSONObject().put("success", true).put("message_id", message.id));
        }
        if (call.is("POST") && size == 5 && last.equals("attachment")) {
            return upload(call, conversation);
        }
        if (call.is("PUT") && size == 5 && api.get(3).equals("message")) {
            markViewed(conversation, last);
            return Reply.success();
        }
        if (call.is("GET") && size == 6 && last.equals("attachment")) {
            Message message = message(conversation, api.get(4));
            if (message.bytes == null) {
                throw new HttpError(404, "No attachment");
            }
            return new Reply(200, message.mimeType, message.bytes);
        }
        throw new HttpError(404, "No such resource");
    }

    /**
     * A pharmacist's answer, unread until the patient views it. A kind of content that older apps
     * cannot show carries the address and a snippet of its web version (or nulls).
     */
    String reply(String conversationId, String contentType, String content, String backupUrl, String backupText) {
        for (Conversation conversation : conversations) {
            if (conversation.id.equals(conversationId)) {
                conversation.pharmacistId = "iu-pharmacist-" + conversation.account.pharmacyId;
                Message message = add(conversation, "pharmacist", contentType, content);
                message.backupUrl = backupUrl;
                message.backupText = backupText;
                return message.id;
            }
        }
        throw new IllegalArgumentException("No such conversation: " + conversationId);
    }

    private Conversation conversation(Account account, String conversationId) throws HttpError {
        for (Conversation conversation : conversations) {
            if (conversation.account == account && conversation.id.equals(conversationId)) {
                return conversation;
            }
        }
        throw new HttpError(404, "No such conversation");
    }

    private static Message message(Conversation conversation, String messageId) throws HttpError {
        for (Message message : conversation.messages) {
            if (message.id.equals(messageId)) {
                return message;
            }
        }
        throw new HttpError(404, "No such message");
    }

    private Message add(Conversation conversation, String userType, String contentType, String content) {
        Message message = new Message();
        message.id = "msg-" + nextId++;
        message.userType = userType;
        message.contentType = contentType;
        message.content = content;
        message.viewed = userType.equals("patient");
        message.inboxUserId = message.viewed ? "iu-" + conversation.profileId : conversation.pharmacistId;
        message.created = System.currentTimeMillis();
        conversation.messages.add(message);
        return message;
    }

    private Reply create(Call call, Account account) throws HttpError, JSONException {
        JSONObject body = call.json();
        for (String field : new String[] {"patient_profile_id", "pharmacy_id", "location_id", "subject", "message"}) {
            if (body.optString(field).isEmpty()) {
                throw new HttpError(400, field + " required");
            }
        }
        if (!body.getString("pharmacy_id").equals(account.pharmacyId)
                || PharmacyServer.location(server.pharmacy(call), body.getString("location_id")) == null) {
            throw new HttpError(400, "No such pharmacy location");
        }
        Conversation conversation = new Conversation();
        conversation.id = "conv-" + nextId++;
        conversation.account = account;
        conversation.profileId = server.accounts.profile(account, body.getString("patient_profile_id")).id;
        conversation.locationId = body.getString("location_id");
        conversation.subject = body.getString("subject");
        add(conversation, "patient", "text", body.getString("message"));
        conversations.add(conversation);
        return Reply.json(new JSONObject().put("success", true).put("conversation_id", conversation.id)
                .put("patient_profile_id", conversation.profileId));
    }

    /** A profile's conversations, latest activity first, a page at a time (pages count from 1). */
    private Reply activity(Call call, Account account, String profileId) throws HttpError, JSONException {
        server.accounts.profile(account, profileId);
        List<Conversation> found = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.account == account && conversation.profileId.equals(profileId)) {
                found.add(0, conversation);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(latest(b).created, latest(a).created));
        JSONArray list = new JSONArray();
        for (Conversation conversation : page(call, found)) {
            Message latest = latest(conversation);
            list.put(new JSONObject().put("inbox_conversation_id", conversation.id)
                    .put("activity_date", format("yyyy-MM-dd HH:mm:ss", latest.created))
                    .put("patient_profile_id", conversation.profileId)
                    .put("patient_inbox_user_id", "iu-" + conversation.profileId)
                    .putOpt("pharmacist_inbox_user_id", conversation.pharmacistId)
                    .put("subject", conversation.subject)
                    .put("latest_message", new JSONObject().put("content", latest.content)
                            .put("content_type", latest.contentType).put("user_type", latest.userType)
                            .put("viewed", latest.viewed ? 1 : 0)));
        }
        return Reply.json(new JSONObject().put("success", true).put("conversations_activity", list)
                .put("user", new JSONObject().put("message_consent", account.messageConsent)));
    }

    /** Newest messages on the first page; within a page oldest first. */
    private Reply messages(Call call, Conversation conversation) throws JSONException {
        List<Message> newestFirst = new ArrayList<>(conversation.messages);
        Collections.reverse(newestFirst);
        List<Message> page = new ArrayList<>(page(call, newestFirst));
        Collections.reverse(page);
        JSONArray list = new JSONArray();
        for (Message message : page) {
            list.put(new JSONObject().put("inbox_message_id", message.id)
                    .put("created_date", format("yyyy-MM-dd'T'HH:mm:ss", message.created))
                    .put("content_type", message.contentType).put("user_type", message.userType)
                    .put("content", message.content).put("viewed", message.viewed ? 1 : 0)
                    .put("patient_profile_id", conversation.profileId).putOpt("inbox_user_id", message.inboxUserId)
                    .putOpt("content_backup_url", message.backupUrl).putOpt("content_backup_text", message.backupText));
        }
        return Reply.json(new JSONObject().put("success", true).put("conversation_id", conversation.id)
                .put("messages", list));
    }

    /** Marks the message and every earlier pharmacist message of the conversation viewed. */
    private static void markViewed(Conversation conversation, String messageId) throws HttpError {
        Message target = message(conversation, messageId);
        for (Message message : conversation.messages) {
            message.viewed = true;
            if (message == target) {
                break;
            }
        }
    }

    /** One multipart/form-data part named attachment, as MessageAttachmentUpload writes it. */
    private Reply upload(Call call, Conversation conversation) throws HttpError, JSONException {
        Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(String.valueOf(call.header("Content-Type")));
        if (!boundary.find()) {
            throw new HttpError(400, "multipart boundary missing");
        }
        byte[] body = call.body;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int start = text.indexOf(delimiter + "\r\n");
        int headersEnd = text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n" + delimiter, headersEnd);
        if (start < 0 || headersEnd < 0 || end < 0) {
            throw new HttpError(400, "Malformed multipart body");
        }
        String headers = text.substring(start, headersEnd);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        Matcher type = Pattern.compile("Content-Type:\\s*(\\S+)", Pattern.CASE_INSENSITIVE).matcher(headers);
        Message message = add(conversation, "patient", "attachment", name.find() ? name.group(1) : "attachment");
        message.mimeType = type.find() ? type.group(1) : "application/octet-stream";
        message.bytes = new byte[end - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, message.bytes, 0, message.bytes.length);
        return Reply.json(new JSONObject().put("success", true).put("message_id", message.id));
    }

    private static <T> List<T> page(Call call, List<T> items) {
        int page = Math.max(1, parse(call.query.get("page"), 1));
        int pageItems = Math.max(1, parse(call.query.get("pageItems"), 10));
        int from = Math.min(items.size(), (page - 1) * pageItems);
        return items.subList(from, Math.min(items.size(), from + pageItems));
    }

    private static int parse(String number, int defaultValue) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Message latest(Conversation conversation) {
        return conversation.messages.get(conversation.messages.size() - 1);
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
