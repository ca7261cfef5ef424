/*
 * Builds and rebuilds the Conversation, Message, InboxUser and InboxBranchLink tables, and reads
 * and writes their rows. Single-row lookups open a cursor, build one data object from the first
 * row and close the cursor in a finally block. List lookups return the open cursor, and the caller
 * must close it. Writes hand each object's ContentValues to DbUpdater.insertOrUpdate, keyed on
 * that table's UNIQUE id column. getUnreadCounts joins conversation rows with profile rows from
 * RxQueries, so it reads both the messaging and the profile tables.
 */
package com.teltarel.rxpharmacy.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.BranchLink;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.data.InboxMessage;
import com.teltarel.rxpharmacy.data.InboxUser;
import com.teltarel.rxpharmacy.data.PatientProfile;

import java.util.HashMap;

/**
 *  Database operations for the messaging tables (conversations, messages, inbox users)
 *  and the inbox branch links.
 */
public class MessagingDb {

    /**
     * Passing a null where clause to delete removes every row in the table.
     */
    public static void deleteAllBranchLinks(final SQLiteDatabase db) {
        db.delete("InboxBranchLink", null, null);
    }

    /**
     * Plain CREATE TABLE with no IF NOT EXISTS fails if a table already exists, so this is only
     * for a database that has none of these four tables.
     */
    public static void createAllTables(final SQLiteDatabase db) {
        createTables(db);

        db.execSQL("CREATE TABLE InboxBranchLink (" +
                "_id INTEGER PRIMARY KEY," +
                "PayloadProfileId TEXT UNIQUE," +
                "LocationId TEXT," +
                "WebUrl TEXT," +
                "UpdatedDateMillis INTEGER DEFAULT 0" +
        ")");
    }

    /**
     * create only messaging tables
     */
    private static void createTables(final SQLiteDatabase db) {
        // HasUnreadMessages defaults to 1, so a conversation written without that value counts as
        // unread in getUnreadCounts.
        db.execSQL("CREATE TABLE Conversation (" +
                "_id INTEGER PRIMARY KEY," +
                "AccountId TEXT," +
                "ConversationId TEXT UNIQUE," +
                "ProfileId TEXT," +
                "PatientInboxUserId TEXT," +
                "PharmacistInboxUserId TEXT," +
                "Subject TEXT," +
                "Snippet TEXT," +
                "LatestMessageContentType TEXT," +
                "HasUnreadMessages INTEGER DEFAULT 1," +
                "ActivityDateMillis INTEGER DEFAULT 0" +
                ")");

        db.execSQL("CREATE TABLE Message (" +
                "_id INTEGER PRIMARY KEY," +
                "AccountId TEXT," +
                "ConversationId TEXT," +
                "ProfileId TEXT," +
                "MessageId TEXT UNIQUE," +
                "InboxUserId TEXT," +
                "UserType TEXT," +
                "ContentType TEXT," +
                "Message TEXT," +
                "Viewed INTEGER DEFAULT 0," +
                "CreatedDateMillis INTEGER DEFAULT 0," +
                "BackupText TEXT," +
                "BackupUrl TEXT" +
                ")");

        db.execSQL("CREATE TABLE InboxUser (" +
                "_id INTEGER PRIMARY KEY," +
                "AccountId TEXT," +
                "ProfileId TEXT UNIQUE," +
                "MessageConsent INTEGER DEFAULT 0" +
                ")");
    }

    /**
     * An empty or null profileId returns before the delete, so no rows are touched.
     */
    public static void deleteInboxUser(SQLiteDatabase db, String profileId) {
        if (TextUtils.isEmpty(profileId)) { return; }

        db.delete("InboxUser",
                "ProfileId = ?",
                new String[] { profileId });
    }

    /**
     * Unlike onUpgrade, this always drops InboxBranchLink, so stored branch links are lost along
     * with all messaging rows.
     */
    public static void dropAndRecreateTables(final SQLiteDatabase db) {
        dropTables(db);

        db.execSQL("DROP TABLE IF EXISTS InboxBranchLink");
        db.execSQL("CREATE TABLE InboxBranchLink (" +
                "_id INTEGER PRIMARY KEY," +
                "PayloadProfileId TEXT UNIQUE," +
                "LocationId TEXT," +
                "WebUrl TEXT," +
                "UpdatedDateMillis INTEGER DEFAULT 0" +
        ")");
    }

    /**
     * Despite its name, this also calls createTables after the drops, so the three messaging
     * tables exist again, empty, when it returns.
     */
    private static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Conversation");
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS InboxUser");
        createTables(db);
    }

    /**
     * Returns null for an empty id or no match. ConversationId is UNIQUE, so at most one row can
     * match.
     */
    public static Conversation getConversation(final SQLiteDatabase db, final String conversationId) {
        if (TextUtils.isEmpty(conversationId)) { return null; }

        Conversation conversation = null;
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "Conversation",
                    null,
                    "ConversationId = ?",
                    new String[] { conversationId },
                    null, null, null);

            if (cursor.moveToNext()) {
                conversation = new Conversation(cursor);
            }
        }
        finally {
            if (cursor != null) { cursor.close(); }
        }

        return conversation;
    }

    /**
     * Returns null for a null account or an empty account or profile id. Otherwise it returns an
     * open cursor, sorted by most recent activity first, that the caller must close.
     */
    public static Cursor getConversations(final SQLiteDatabase db,
                                          final Account account, final String profileId) {
        Cursor conversations = null;

        if (account == null) { return null; }

        final String accountId = account.getAccountId();

        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(profileId)) { return null; }

        conversations = db.query(
                "Conversation",
                null,
                "AccountId = ? AND " +
                        "ProfileId = ?",
                new String[] { accountId, profileId },
                null, null,
                "ActivityDateMillis DESC");

        return conversations;
    }

    /**
     * Falls back to getLatestBranchLink both when the id is empty and when no row matches. The
     * result is null only when the table is empty.
     */
    public static BranchLink getBranchLink(SQLiteDatabase db, String payloadProfileId) {
        if (TextUtils.isEmpty(payloadProfileId)) { return getLatestBranchLink(db); }

        BranchLink branchLink = null;
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "InboxBranchLink",
                    null,
                    "PayloadProfileId = ?",
                    new String[] { payloadProfileId },
                    null,
                    null,
                    null);

            if (cursor.moveToNext()) {
                branchLink = new BranchLink(cursor);
            }
        }
        finally {
            if (cursor != null) { cursor.close(); }
        }

        // if a branch link is not found for the patient's current profile,
        // return the most recent
        if (branchLink == null) { return getLatestBranchLink(db); }

        return branchLink;
    }

    public static InboxUser getInboxUser(final SQLiteDatabase db, final String profileId) {
        if (TextUtils.isEmpty(profileId)) { return null; }

        InboxUser inboxUser = null;
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "InboxUser",
                    null,
                    "ProfileId = ?",
                    new String[] { profileId },
                    null, null, null);

            if (cursor.moveToNext()) {
                inboxUser = new InboxUser(cursor);
            }
        }
        finally {
            if (cursor != null) { cursor.close(); }
        }

        return inboxUser;
    }

    /**
     * Get all messages in a conversation, oldest first.  The caller is responsible for closing this cursor.
     */
    public static Cursor getMessages(final SQLiteDatabase db, final String conversationId) {
        if (TextUtils.isEmpty(conversationId)) { return null; }

        // The caller owns the returned cursor; for an empty id, null is returned instead of a
        // cursor.
        return db.query(
                "Message",
                null,
                "ConversationId = ?",
                new String[] { conversationId },
                null,
                null,
                "CreatedDateMillis ASC");
    }

    /**
     * Sorting by UpdatedDateMillis DESC and reading only the first row picks the most recently
     * updated link, or null when there are no rows.
     */
    public static BranchLink getLatestBranchLink(SQLiteDatabase db) {
        BranchLink branchLink = null;
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "InboxBranchLink",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "UpdatedDateMillis DESC");

            if (cursor.moveToNext()) {
                branchLink = new BranchLink(cursor);
            }
        }
        finally {
            if (cursor != null) { cursor.close(); }
        }

        return branchLink;
    }

    /**
     * Get the number of unread conversations per profile for all conversations
     * that this user (via account) has access to.
     */
    public static HashMap<String, Integer> getUnreadCounts(SQLiteDatabase db, Account account) {
        if (account == null) { return null; }

        final String accountId = account.getAccountId();

        if (TextUtils.isEmpty(accountId)) { return null; }

        Cursor cursor = null;

        // HasUnreadMessages has INTEGER affinity, so the text argument "1" is compared as the
        // number 1 and matches rows stored with 1.
        String[] selectionArgs = new String[] { accountId, "1" };

        HashMap<String, Integer> profileUnreadCounts = new HashMap<>();

        try {
            cursor = db.query(
                    "Conversation",
                    null,
                    "AccountId = ? AND " +
                            "HasUnreadMessages = ?",
                    selectionArgs,
                    null, null, null);

            // Example: two unread conversations under profile A and one under profile B give {A=2,
            // B=1}; profiles with no unread conversations get no key at all.
            while (cursor.moveToNext()) {
                Conversation conversation = new Conversation(cursor);
                final String profileId = conversation.getProfileId();

                Integer unreadCount = profileUnreadCounts.get(profileId);

                if (unreadCount == null) {
                    // first unread conversation - count should be initialized to 1
                    profileUnreadCounts.put(profileId, 1);
                }
                else {
                    // if a conversation is unread, increment the counter by 1
                    profileUnreadCounts.put(profileId, ++unreadCount);
                }
            }
        }
        finally {
            if (cursor != null) { cursor.close(); }
        }

        // also, if patient's profile is still messaging pending, suppress
        // any unread counts, as there should be none for pending profiles
        for (String profileId : profileUnreadCounts.keySet()) {
            PatientProfile profile = RxQueries.queryProfile(db, profileId, false);

            // A profile that the query returns as null keeps its count unchanged.
            if (profile == null) { continue; }

            String claimedInboxUserId = profile.getClaimedInboxUserId();

            // Example: if A has 2 unread conversations but its claimed inbox user id is empty, A
            // is set to 0 while B stays at 1.
            if (!profile.isMessagingEnabled() || TextUtils.isEmpty(claimedInboxUserId)) {
                profileUnreadCounts.put(profileId, 0);
            }
        }

        return profileUnreadCounts;
    }

    /**
     * The three messaging tables are dropped and recreated empty on every upgrade, whatever the
     * old version is; only InboxBranchLink is kept if it already existed.
     */
    public static void onUpgrade(final SQLiteDatabase db, final int oldVersion) {
        // drop and recreate all message tables
        dropTables(db);

        // InboxBranchLink is rebuilt only when upgrading from a version below 8; from 8 upward its
        // rows survive the upgrade.
        if (oldVersion < 8) {
            db.execSQL("DROP TABLE IF EXISTS InboxBranchLink");
            db.execSQL("CREATE TABLE InboxBranchLink (" +
                    "_id INTEGER PRIMARY KEY," +
                    "PayloadProfileId TEXT UNIQUE," +
                    "LocationId TEXT," +
                    "WebUrl TEXT," +
                    "UpdatedDateMillis INTEGER DEFAULT 0" +
            ")");
        }
    }

    /**
     * Matches on the UNIQUE ConversationId column, so a conversation with an existing id targets
     * that row rather than adding a duplicate.
     */
    public static void updateConversation(final SQLiteDatabase db, final Conversation conversation) {
        if (conversation == null) { return; }

        DbUpdater.insertOrUpdate(
                db,
                "Conversation",
                conversation.toContentValues(),
                "ConversationId = ?",
                new String[] { conversation.getConversationId() });
    }

    /**
     * Keyed on ProfileId, which is UNIQUE in InboxUser, so each profile has at most one inbox user
     * row.
     */
    public static void updateInboxUser(final SQLiteDatabase db, final InboxUser inboxUser) {
        if (inboxUser == null) { return; }

        DbUpdater.insertOrUpdate(
                db,
                "InboxUser",
                inboxUser.toContentValues(),
                "ProfileId = ?",
                new String[] { inboxUser.getProfileId() });
    }

    /**
     * Keyed on the UNIQUE MessageId, so rewriting a message that is already stored targets its
     * existing row.
     */
    public static void updateMessage(final SQLiteDatabase db, final InboxMessage message) {
        if (message == null) { return; }

        DbUpdater.insertOrUpdate(
                db,
                "Message",
                message.toContentValues(),
                "MessageId = ?",
                new String[] { message.getMessageId() });
    }

}
