/*
 * Seeds an account, a profile and a conversation into the shared database, listens for the local
 * sign-out broadcast, runs SignOutTask, and pumps the main looper until its callback fires. It
 * then checks that one broadcast was sent and that the account, profile and conversation rows are
 * gone.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignOutTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Bumped by the receiver, which LocalBroadcastManager runs on the main looper, so the count
     * only moves when the test idles that looper.
     */
    private int signOutBroadcasts;
    private boolean completed;

    @Test
    public void signOutClearsTheAccountDataAndTellsTheScreens() throws Exception {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxQueries.saveAccount(db, new Account("pharmacy-1", "account-1"));
        RxQueries.saveProfile(db, new PatientProfile("account-1", "profile-1"));
        Conversation conversation = new Conversation();
        conversation.setAccountId("account-1");
        conversation.setConversationId("conversation-1");
        MessagingDb.updateConversation(db, conversation);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                signOutBroadcasts++;
            }
        }, new IntentFilter("rxpharmacy.SIGN_OUT_ACTION"));

        new SignOutTask(context, new SignOutTask.Callback() {
            @Override
            public void onComplete() {
                completed = true;
            }
        }).start();
        // Each round idles the main looper to deliver anything posted there and sleeps 10 ms;
        // after 500 rounds, about 5 s, the loop gives up with completed still false.
        for (int i = 0; i < 500 && !completed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle delivers anything still queued when completed turned true, before the
        // broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(completed);
        // Exactly one: a second broadcast fails as surely as none.
        assertEquals(1, signOutBroadcasts);
        assertNull(RxQueries.queryAccount(db));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Profile"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Conversation"));
    }
}
