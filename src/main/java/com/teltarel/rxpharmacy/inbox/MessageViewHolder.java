/*
 * A holder is reused across rows. bind resets every view it touches from the given item and stores
 * the message and an authorization header in fields. The two click listeners, set once in the
 * constructor, read those fields at tap time. The header goes both to Glide for the attachment and
 * to the full-screen viewer, so the image request in each carries it.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.ImageViewerActivity;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.ActionBanner;
import com.teltarel.rxpharmacy.data.InboxMessage;
import com.teltarel.rxpharmacy.data.MessageItem;
import com.teltarel.rxpharmacy.db.GlideApp;
import com.teltarel.rxpharmacy.network.NetworkUtils;

/**
 * One message of a thread: the patient's own messages sit on the right, the pharmacy's on the
 * left. An attachment shows its picture, which opens full screen when tapped.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Application context, used for Glide loads and string lookups so they are not tied to one
     * activity.
     */
    private Context appContext;
    /**
     * Set by bind; it is null for a blank row, which makes both click listeners do nothing.
     */
    private InboxMessage message;
    private String authorizationHeader;

    private TextView timestamp;
    private LinearLayout bubble;
    private TextView text;
    private ImageView image;
    private Button actionButton;

    public MessageViewHolder(View view) {
        super(view);
        appContext = view.getContext().getApplicationContext();

        timestamp = view.findViewById(R.id.message_timestamp);
        bubble = view.findViewById(R.id.message_bubble);
        text = view.findViewById(R.id.message_text);
        image = view.findViewById(R.id.message_image);
        actionButton = view.findViewById(R.id.message_action_button);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Taps are ignored unless the view's context is an Activity and the row is bound
                // to a message.
                if (!(context instanceof Activity) || message == null) {
                    return;
                }

                Intent intent = new Intent(context, ImageViewerActivity.class);
                // The message body is passed as the image url, the same string bind loads into the
                // image.
                intent.putExtra("rxpharmacy.common.EXTRA_IMAGE_URL", message.getMessage());
                intent.putExtra("rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER", authorizationHeader);
                context.startActivity(intent);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (!(context instanceof Activity) || message == null) {
                    return;
                }

                ActionBanner action = message.getAction();
                if (action != null) {
                    action.performAction((Activity) context);
                }
                else {
                    // Content this version cannot show is opened as the pharmacy's web page.
                    MessageWebActivity.start((Activity) context, message.getBackupUrl());
                }
            }
        });
    }

    public void bind(Account account, MessageItem item, String storeId) {
        message = item == null ? null : item.getMessage();
        // Built on every bind, so it matches the account passed with this item.
        authorizationHeader = NetworkUtils.buildAuthHeader(appContext, account);

        // A row past the end of the cursor has no message and stays blank.
        if (message == null) {
            timestamp.setVisibility(View.GONE);
            bubble.setVisibility(View.GONE);
            return;
        }

        // A disabled item keeps its timestamp text but hides it.
        timestamp.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
        timestamp.setText(message.getCreatedDateText(appContext, true));

        boolean patient = message.isPatient();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubble.getLayoutParams();
        // The bubble's gravity in its LinearLayout moves it to the end for the patient and to the
        // start for the pharmacy; setting the params back applies the change.
        params.gravity = patient ? Gravity.END : Gravity.START;
        bubble.setLayoutParams(params);
        bubble.setBackgroundResource(patient ? R.color.inbox_bubble_patient : R.color.inbox_bubble_pharmacy);
        bubble.setVisibility(View.VISIBLE);

        // Unknown message kinds show their backup text instead; an empty result hides the text
        // view.
        String displayText = message.isUnknown() ? message.getBackupText() : message.getDisplayText();
        text.setText(displayText);
        text.setVisibility(TextUtils.isEmpty(displayText) ? View.GONE : View.VISIBLE);

        ActionBanner action = message.getAction();
        String actionTitle = action == null ? null : action.getActionTitle();
        // With no action title but a backup url, the button gets the generic open label, which
        // leads to the web fallback in the click listener. Example: no action plus a backup url
        // shows the open label; no action and no backup url hides the button.
        if (TextUtils.isEmpty(actionTitle) && !TextUtils.isEmpty(message.getBackupUrl())) {
            actionTitle = appContext.getString(R.string.inbox_open_content);
        }
        actionButton.setText(actionTitle);
        actionButton.setVisibility(TextUtils.isEmpty(actionTitle) ? View.GONE : View.VISIBLE);

        // The message body doubles as the attachment url; an empty one hides the picture and ends
        // the bind.
        String imageUrl = message.getMessage();
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
            return;
        }

        image.setVisibility(View.VISIBLE);
        // Without a header the plain url is loaded; with one, LazyHeaders adds it as the
        // Authorization request header.
        GlideUrl glideUrl = new GlideUrl(imageUrl);
        if (!TextUtils.isEmpty(authorizationHeader)) {
            glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                    .addHeader("Authorization", authorizationHeader)
                    .build());
        }
        // Loading into the same ImageView replaces any earlier Glide request on this reused
        // holder.
        GlideApp.with(appContext).load(glideUrl).into(image);
    }
}
