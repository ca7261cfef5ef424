/*
 * Hosts the message list for one conversation. launch and launchWithSubject put the conversation
 * id and an optional subject into intent extras. onCreate sets the title, hands those extras to
 * the MessageListFragment found in the layout, and installs a white back chevron. Selecting home
 * finishes the activity. The layout is supplied through getLayoutResource.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;

public class MessageListActivity extends BaseToolbarActivity {

    /**
     * Passes a null subject, so no SUBJECT extra is added.
     */
    public static void launch(Activity activity, String conversationId) {
        MessageListActivity.launchWithSubject(activity, conversationId, null);
    }

    public static void launchWithSubject(Activity activity, String conversationId, String subject) {
        // An empty conversation id or a null activity starts nothing.
        if (TextUtils.isEmpty(conversationId) || activity == null) {
            return;
        }

        Intent intent = new Intent(activity, MessageListActivity.class);
        intent.putExtra("rxpharmacy.inbox.CONVERSATION_ID", conversationId);
        // An empty subject is omitted, so the fragment later receives null for it.
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra("rxpharmacy.inbox.SUBJECT", subject);
        }
        activity.startActivity(intent);
    }

    /**
     * Reads the extras and passes them to the fragment with id message_list_frag; the cast assumes
     * that fragment is a MessageListFragment. If there is no intent or no fragment, nothing is
     * passed.
     */
    private void bindFragmentArguments() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.message_list_frag);
        if (listFragment == null) {
            return;
        }

        String conversationId = intent.getStringExtra("rxpharmacy.inbox.CONVERSATION_ID");
        String subject = intent.getStringExtra("rxpharmacy.inbox.SUBJECT");

        ((MessageListFragment) listFragment).setConversation(conversationId, subject);
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // If this drawable cannot be loaded, the method returns before enabling the up button, so
        // no back arrow is shown.
        Drawable notificationIcon = ResourcesCompat.getDrawable(
            getResources(), R.drawable.vector_icon_chevron_left_black, null
        );
        if (notificationIcon == null) {
            return; // safety check
        }

        int color = getResources().getColor(android.R.color.white);

        // The drawable is wrapped so DrawableCompat.setTint can apply the white tint to it.
        notificationIcon = DrawableCompat.wrap(notificationIcon);
        DrawableCompat.setTint(notificationIcon, color);

        actionBar.setHomeAsUpIndicator(notificationIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.messages_title);
        bindFragmentArguments();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up/home button finishes this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_message_list;
    }
}
