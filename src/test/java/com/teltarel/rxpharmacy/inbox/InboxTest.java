/*
 * Exercises the messaging screens under Robolectric against an in-process PharmacyServer. Before
 * each test a patient is signed up, its account is read back, and a bare Activity is built to host
 * requests. Tests build server and local state by sending requests through send and answer, add
 * pharmacist messages with server.pharmacistReply, then launch a screen and wait on it with until.
 * The poll and row helpers cover what the test cannot do directly: force a message fetch now, and
 * find a row that a RecyclerView has laid out.
 */
package com.teltarel.rxpharmacy.inbox;

import static com.teltarel.rxpharmacy.Screens.launch;
import static com.teltarel.rxpharmacy.Screens.snackbar;
import static com.teltarel.rxpharmacy.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.Screens;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.ImageViewerActivity;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.CreateConversationRequest;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.MessageConsentRequest;
import com.teltarel.rxpharmacy.network.PatientProfileIdRequest;
import com.teltarel.rxpharmacy.network.SendVerifyPhoneCodeRequest;
import com.teltarel.rxpharmacy.network.UserDataRefreshRequest;
import com.teltarel.rxpharmacy.network.VerifyPhoneCodeRequest;
import com.teltarel.rxpharmacy.refill.TestPharmacy;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pharmacyserver.PharmacyServer;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /** A 1x1 PNG, as the photo picker would hand back. */
    private static final byte[] PHOTO = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 31,
            21, -60, -119, 0, 0, 0, 13, 73, 68, 65, 84, 120, -38, 99, -8, -49, -64, -16, 31, 0, 5, 0, 1, -1, -119,
            -103, 61, 29, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Declared ahead of the rule field, which is built from it.
     */
    private final PharmacyServer server = new PharmacyServer();

    @Rule
    public final ExternalResource app = Screens.app(server);

    /**
     * Shared by answer and send: answer clears it and makes the listener that fills it, and send
     * passes it to TestPharmacy.send to read back.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    /**
     * A plain activity built with setup(), passed to the requests that take an Activity.
     */
    private Activity host;
    private Account account;
    private String profileId;

    @Before
    public void signIn() throws Exception {
        // signUp returns the new patient's profile id, and the account it created is then read
        // from the local database.
        profileId = TestPharmacy.signUp(server, context);
        account = RxQueries.queryAccount(db());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SQLiteDatabase db() {
        return RxDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** A listener for the next request sent; send returns what it delivered. */
    private <T> BaseJsonRequest.ResponseListener<T> answer() {
        // Cleared first, so a value left by an earlier request is never taken for this one's
        // answer.
        result.set(null);
        return TestPharmacy.into(result);
    }

    private Object send(Request<?> request) throws Exception {
        return TestPharmacy.send(context, request, result);
    }

    private PatientProfile profile() {
        return RxQueries.queryProfile(db(), profileId, false);
    }

    private String startConversation(String subject) throws Exception {
        // Opens a conversation for the signed-up profile at location rs-downtown with a fixed
        // first message; the listener delivers the new conversation id as a String.
        return (String) send(new CreateConversationRequest(host, account, profileId, "rs-downtown", subject,
                "Is my refill ready?", this.<String>answer()));
    }

    private <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        // Peeking leaves the started intent in place for TestPharmacy.next to take, and waiting
        // covers a start that happens after the triggering click returns.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestPharmacy.next(from, screen);
    }

    private MessageListActivity openConversation(String conversationId) {
        // The thread screen takes its conversation id from this extra.
        return launch(MessageListActivity.class, new Intent(context, MessageListActivity.class)
                .putExtra("rxpharmacy.inbox.CONVERSATION_ID", conversationId));
    }

    /**
     * Polls the thread now, as its polling executor does every 10 s on the machine's clock, which
     * the test cannot move. A poll during a fetch is dropped, so a fetch under way finishes first.
     */
    private static void poll(MessageListActivity screen) throws Exception {
        Fragment thread = screen.getSupportFragmentManager().findFragmentById(R.id.message_list_frag);
        // The executor, the in-progress flag and the fetch method are private, so they are reached
        // through reflection.
        Field executor = MessageListFragment.class.getDeclaredField("refreshExecutor");
        Field fetching = MessageListFragment.class.getDeclaredField("fetchInProgress");
        Method fetch = MessageListFragment.class.getDeclaredMethod("fetchMessages", boolean.class);
        executor.setAccessible(true);
        fetching.setAccessible(true);
        fetch.setAccessible(true);
        // Polling must still be live; a shut-down executor would mean the screen had stopped
        // refreshing by itself.
        assertFalse(((ScheduledThreadPoolExecutor) executor.get(thread)).isShutdown());
        until(() -> !fetching.getBoolean(thread));
        fetch.invoke(thread, false);
    }

    /** The row of a list that shows the text in the view with the id, once the list has it at its end. */
    private static View row(RecyclerView list, int viewId, String text) throws Exception {
        AtomicReference<View> found = new AtomicReference<>();
        until(() -> {
            // A RecyclerView only lays out rows near its scroll position, so each round scrolls to
            // the last item before searching the laid-out children.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row without this view is skipped.
                TextView view = list.getChildAt(i).findViewById(viewId);
                if (view != null && text.equals(view.getText().toString())) {
                    // If several rows match, the last laid-out one wins.
                    found.set(list.getChildAt(i));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** Picks the photo in the picker the screen opened. */
    private void pickPhoto(MessageListActivity screen) throws Exception {
        // The picture is written to the cache directory so that a file URI can be handed back as
        // the picker's result.
        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PHOTO);
        }
        screen.findViewById(R.id.add_image_button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // receiveResult feeds the file URI back to the screen as though the chooser had returned
        // it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The preview showing means the screen has loaded the picked photo and is ready to send
        // it.
        until(() -> screen.findViewById(R.id.image_preview_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void profileListShowsUnreadConversationsAndOpensThatInbox() throws Exception {
        PatientProfile sam = new PatientProfile(account.getAccountId());
        sam.setFirstName("Sam");
        sam.setLastName("Doe");
        sam.setDateOfBirth("2001-05-06");
        sam.setDefaultLocationIdentifier("rs-downtown");
        // A second profile is added on the server and the user data refreshed, so the list has one
        // profile with a pharmacist reply and one without.
        send(new PatientProfileIdRequest(host, account, sam, "en", answer()));
        send(new UserDataRefreshRequest(host, account, answer(), true));
        server.pharmacistReply(startConversation("Refill question"), "text", "It is ready.", null, null);
        send(new MessageConsentRequest(host, account, account.getPharmacyId(), answer()));
        // Fetching the conversations stores the reply as unread before the screen opens.
        send(new GetConversationsRequest(context, account, profile(), new InboxPaging(), answer()));

        InboxProfileListActivity screen = launch(InboxProfileListActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        View pat = row(list, R.id.name, "Pat Doe");
        // Only the signed-up profile has the unread reply, so only its row shows the badge.
        assertEquals(View.VISIBLE, pat.findViewById(R.id.unreadBadge).getVisibility());
        assertEquals(View.GONE, row(list, R.id.name, "Sam Doe").findViewById(R.id.unreadBadge).getVisibility());

        pat.performClick();
        Intent inbox = shadowOf(screen).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        // Tapping a profile opens its inbox, keyed by the profile id extra.
        assertEquals(profileId, inbox.getStringExtra("rxpharmacy.inbox.PROFILE_ID"));
    }

    @Test
    public void conversationsAreListedAndANewOneNeedsSubjectAndMessage() throws Exception {
        startConversation("Refill question");
        // Verifying the phone here makes the new-conversation button open the form; the phone test
        // shows an unverified profile being sent to ProfilePhoneActivity instead.
        send(new SendVerifyPhoneCodeRequest(host, account, profile(), answer()));
        // The server hands out the code as text, and the request takes an int.
        send(new VerifyPhoneCodeRequest(host, account, profile(),
                Integer.parseInt(server.lastCodeSentTo("3145550100")), answer()));

        InboxActivity inbox = launch(InboxActivity.class, InboxActivity.createIntent(host, profileId));
        row(inbox.findViewById(R.id.conversation_list), R.id.subject, "Refill question");
        inbox.findViewById(R.id.new_conversation_button).performClick();
        CreateConversationActivity form = follow(inbox, CreateConversationActivity.class);
        // Send is clicked each round until the empty-subject error appears, so a click that lands
        // before the form responds is simply retried.
        until(() -> {
            form.findViewById(R.id.send_button).performClick();
            return ((TextView) form.findViewById(R.id.subject_input)).getError() != null;
        });
        assertEquals(form.getString(R.string.conversation_subject_empty),
                ((TextView) form.findViewById(R.id.subject_input)).getError().toString());
        ((TextView) form.findViewById(R.id.subject_input)).setText("Delivery");
        // With a subject set, the same click now reports the empty message, and this is checked at
        // once with no wait.
        form.findViewById(R.id.send_button).performClick();
        assertEquals(form.getString(R.string.conversation_message_empty),
                ((TextView) form.findViewById(R.id.message_input)).getError().toString());

        ((TextView) form.findViewById(R.id.message_input)).setText("Can you deliver on Friday?");
        form.findViewById(R.id.send_button).performClick();
        // A valid send opens the new thread, whose intent carries the created conversation id.
        MessageListActivity thread = follow(form, MessageListActivity.class);
        String created = thread.getIntent().getStringExtra("rxpharmacy.inbox.CONVERSATION_ID");
        // The conversation is stored locally under that id with the subject that was typed.
        assertEquals("Delivery", MessagingDb.getConversation(db(), created).getSubject());
        row(thread.findViewById(R.id.message_list), R.id.message_text, "Can you deliver on Friday?");
    }

    @Test
    public void conversationPagesStopAtTheLastPage() throws Exception {
        for (int i = 1; i <= 12; i++) {
            startConversation("Question " + i);
        }
        // Clearing the local table makes the inbox page all 12 conversations from the server.
        db().delete("Conversation", null, null);

        InboxActivity inbox = launch(InboxActivity.class, InboxActivity.createIntent(host, profileId));
        RecyclerView list = inbox.findViewById(R.id.conversation_list);
        View spinner = inbox.findViewById(R.id.loading_spinner);
        // The first page holds 10 conversations.
        until(() -> list.getAdapter().getItemCount() == 10 && spinner.getVisibility() == View.GONE);

        // Scrolling to position 9, the last row of the first page, loads the second page with the
        // remaining 2.
        list.scrollToPosition(9);
        until(() -> list.getAdapter().getItemCount() == 12 && spinner.getVisibility() == View.GONE);
        // The second page came back short, so reaching its end at position 11 must start no
        // further load, and the spinner stays hidden after idling.
        list.scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void repliesAppearWhenPolledAndViewedMessagesAreMarked() throws Exception {
        String conversation = startConversation("Refill question");
        server.pharmacistReply(conversation, "text", "Your refill is ready.", null, null);
        send(new MessageConsentRequest(host, account, account.getPharmacyId(), answer()));
        send(new GetConversationsRequest(context, account, profile(), new InboxPaging(), answer()));
        // One reply leaves one unread conversation for the profile.
        assertEquals(Integer.valueOf(1), MessagingDb.getUnreadCounts(db(), account).get(profileId));

        MessageListActivity screen = openConversation(conversation);
        RecyclerView list = screen.findViewById(R.id.message_list);
        row(list, R.id.message_text, "Your refill is ready.");
        // Viewing the reply marks the conversation read without any further action.
        until(() -> !MessagingDb.getConversation(db(), conversation).isUnread());
        // A profile with nothing unread has no entry in the map, rather than a count of zero.
        assertNull(MessagingDb.getUnreadCounts(db(), account).get(profileId));

        // a send is refused while a fetch shows the spinner
        until(() -> screen.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        ((TextView) screen.findViewById(R.id.message_input)).setText("Thank you!");
        screen.findViewById(R.id.send_button).performClick();
        row(list, R.id.message_text, "Thank you!");
        // the stored message can show before the send's callback hides the spinner and clears the input
        until(() -> screen.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals("", ((TextView) screen.findViewById(R.id.message_input)).getText().toString());

        server.pharmacistReply(conversation, "text", "You are welcome.", null, null);
        poll(screen);
        // The second reply can only appear through the forced poll.
        row(list, R.id.message_text, "You are welcome.");
    }

    @Test
    public void photoIsSentAsAnAttachmentAndOpensFullScreen() throws Exception {
        MessageListActivity screen = openConversation(startConversation("Rash"));
        pickPhoto(screen);
        screen.findViewById(R.id.send_button).performClick();

        RecyclerView list = screen.findViewById(R.id.message_list);
        AtomicReference<View> image = new AtomicReference<>();
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // getVisibility is called without a null check, so every row laid out here must
                // contain message_image.
                View candidate = list.getChildAt(i).findViewById(R.id.message_image);
                if (candidate.getVisibility() == View.VISIBLE) {
                    image.set(candidate);
                }
            }
            return image.get() != null;
        });
        // After the send, the preview of the picked photo is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.image_preview_container).getVisibility());

        image.get().performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is given the attachment URL and an authorization header that includes the
        // user token.
        assertTrue(viewer.getStringExtra("rxpharmacy.common.EXTRA_IMAGE_URL").endsWith("/attachment"));
        assertTrue(viewer.getStringExtra("rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER")
                .contains("UserToken=" + account.getUserToken()));
    }

    @Test
    public void attachmentRejectedByTheServerStaysReadyToSendAgain() throws Exception {
        // This conversation exists only in the local database, so the server refuses a message
        // sent to it.
        Conversation gone = new Conversation();
        gone.setAccountId(account.getAccountId());
        gone.setConversationId("conv-unknown");
        gone.setProfileId(profileId);
        gone.setSubject("Old question");
        MessagingDb.updateConversation(db(), gone);

        MessageListActivity screen = openConversation("conv-unknown");
        pickPhoto(screen);
        screen.findViewById(R.id.send_button).performClick();

        until(() -> screen.getString(R.string.send_message_failure).equals(snackbar(screen)));
        // On failure the picked photo stays in the preview and the sending indicator is hidden, so
        // the user can send it again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_preview_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.image_sending_container).getVisibility());
    }

    @Test
    public void phoneNumberIsVerifiedWithTheCodeSentToIt() throws Exception {
        InboxActivity inbox = launch(InboxActivity.class, InboxActivity.createIntent(host, profileId));
        // The new-conversation button leads to ProfilePhoneActivity here, because the phone is not
        // yet verified; it is clicked each round until an activity starts.
        until(() -> {
            inbox.findViewById(R.id.new_conversation_button).performClick();
            return shadowOf(inbox).peekNextStartedActivity() != null;
        });
        ProfilePhoneActivity screen = follow(inbox, ProfilePhoneActivity.class);
        assertEquals(screen.getString(R.string.phone_number_prompt), ((TextView) screen.findViewById(R.id.prompt)).getText().toString());

        ((TextView) screen.findViewById(R.id.input)).setText("3145550177");
        // Next is clicked until the spinner shows that the code is being sent.
        until(() -> {
            screen.findViewById(R.id.next_fab).performClick();
            return screen.findViewById(R.id.loading_spinner).getVisibility() == View.VISIBLE;
        });
        // The prompt switching to the code prompt means the code has been sent.
        until(() -> screen.getString(R.string.phone_verification_code_prompt)
                .equals(((TextView) screen.findViewById(R.id.prompt)).getText().toString()));
        // a code too long for a number is refused as a wrong code is
        ((TextView) screen.findViewById(R.id.input)).setText("12345678901");
        screen.findViewById(R.id.next_fab).performClick();
        // A refused code shows the failure dialog, and its positive button is pressed before the
        // right code is typed.
        assertEquals(screen.getString(R.string.verify_phone_failure_message),
                ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString());
        Screens.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ((TextView) screen.findViewById(R.id.input)).setText(server.lastCodeSentTo("3145550177"));
        screen.findViewById(R.id.next_fab).performClick();

        until(screen::isFinishing);
        assertTrue(profile().isPhoneVerified());
        // The ten typed digits are stored formatted, with the area code in parentheses and a dash
        // before the last four digits.
        assertEquals("(314) 555-0177", profile().getPhoneNumber());
    }

    @Test
    public void surveyOpensFromItsMessageAndUnknownContentInTheSignedInWebScreen() throws Exception {
        String conversation = startConversation("Refill question");
        // A call_to_action message whose nav_to names the survey activity shows an action button
        // titled from action_title, and tapping it starts SurveyActivity.
        server.pharmacistReply(conversation, "call_to_action", "{\"action_type\":\"nav_to\",\"action_title\":\"Take the survey\","
                + "\"action_text\":\"Tell us how we did\",\"nav_to\":{\"activity\":\"survey\","
                + "\"data\":{\"content_id\":\"s-1\",\"content_title\":\"How did we do?\"}}}", null, null);
        MessageListActivity screen = openConversation(conversation);
        RecyclerView list = screen.findViewById(R.id.message_list);
        row(list, R.id.message_action_button, "Take the survey").findViewById(R.id.message_action_button).performClick();
        Intent survey = shadowOf(screen).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());

        // a kind of message this version cannot show comes with its web version
        String carePlan = context.getString(R.string.rx_news_url) + "flu-season";
        // The care_plan message carries a web URL built from the rx_news_url string, plus a
        // fallback text that is what its row shows.
        server.pharmacistReply(conversation, "care_plan", "{}", carePlan, "Your pharmacist shared a care plan.");
        poll(screen);
        row(list, R.id.message_text, "Your pharmacist shared a care plan.").findViewById(R.id.message_action_button).performClick();

        MessageWebActivity web = follow(screen, MessageWebActivity.class);
        WebView page = web.findViewById(R.id.webview);
        until(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(carePlan, shadowOf(page).getLastLoadedUrl());
        // The web screen loads that URL with an Authorization header ending in the user token, so
        // the page is opened for the signed-in user.
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Authorization")
                .endsWith("UserToken=" + account.getUserToken()));
    }
}
