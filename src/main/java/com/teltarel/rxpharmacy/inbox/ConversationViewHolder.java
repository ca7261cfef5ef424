/*
 * Shows one conversation row and opens its message list on tap. The constructor looks up the row's
 * views once and installs a click listener that reads the conversation field, so bind must run
 * before a tap can do anything. Because holders are recycled, a tap always acts on the
 * conversation bound last. bind resets every view on each call, so a reused row keeps none of the
 * previous conversation's text, styling or icon.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Conversation;

public class ConversationViewHolder extends RecyclerView.ViewHolder {

    /**
     * The application context is kept rather than the view's context, and is used for color
     * resources and for formatting the received time.
     */
    private Context appContext;
    private Conversation conversation;

    private TextView subject;
    private TextView snippet;
    private TextView receivedTime;
    private View unreadBadge;
    private ImageView senderIcon;

    public ConversationViewHolder(View view) {
        super(view);
        appContext = view.getContext().getApplicationContext();

        TextView senderOrb = view.findViewById(R.id.senderOrb);
        senderIcon = view.findViewById(R.id.senderIcon);
        subject = view.findViewById(R.id.subject);
        snippet = view.findViewById(R.id.snippet);
        receivedTime = view.findViewById(R.id.receivedTime);
        unreadBadge = view.findViewById(R.id.unreadBadge);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        // Launching needs an Activity that isn't finishing. Any other context, or
                        // a tap before the first bind, does nothing.
                        if(!(context instanceof Activity)){
                            return;
                        }
                        Activity activity = (Activity)context;
                        if(activity.isFinishing()){
                            return;
                        }

                        if(conversation==null){
                            return;
                        }

                        MessageListActivity.launch(activity, conversation.getId());
                    }
                });
    }

    public void bind(Conversation conversation) {
        this.conversation = conversation;

        // A null conversation keeps these defaults: empty texts, read styling and, because
        // contentType stays null, the pharmacy icon.
        String subjectText = "";
        String snippetText = "";
        boolean unread = false;
        String receivedTimeText = "";
        String contentType = null;
        if(conversation != null){
            subjectText = conversation.getSubject();
            snippetText = conversation.getSnippet();
            unread = conversation.isUnread();
            receivedTimeText = conversation.getReceivedTime(appContext);
            contentType = conversation.getContentType();
        }
        subject.setText(subjectText);
        snippet.setText(snippetText);
        receivedTime.setText(receivedTimeText);

        // Unread rows use form_text for both subject and snippet. Read rows use text_gray for the
        // subject and text_gray_secondary for the snippet.
        int subjectTextColor = unread ? R.color.form_text : R.color.text_gray;
        subjectTextColor = appContext.getResources().getColor(subjectTextColor);

        int[] snippetTextColors = { R.color.text_gray_secondary, R.color.form_text, };
        // The unread flag picks the array index: true gives 1, false gives 0. The typeface below
        // uses the same mapping, so unread subjects are drawn medium weight and read ones regular.
        int snippetTextColor = unread ? 1 : 0;
        snippetTextColor = appContext.getResources().getColor(
                snippetTextColors[snippetTextColor]);

        String[] safeTypefaceNames = { "sans-serif", "sans-serif-medium", };
        int typefaceIndex = unread ? 1 : 0;
        Typeface typeface = Typeface.create(
                safeTypefaceNames[typefaceIndex],
                Typeface.NORMAL);

        int iconResId = R.drawable.vector_icon_local_pharmacy_black;
        // Only the content type "unknown" gets the error icon; every other value, including null,
        // shows the pharmacy icon.
        if("unknown".equals(contentType)){
            iconResId = R.drawable.vector_icon_error_outline_black;
        }


        subject.setTypeface(typeface);
        subject.setTextColor(subjectTextColor);

        snippet.setTextColor(snippetTextColor);
        // The badge is GONE rather than INVISIBLE, so read rows don't reserve its space.
        unreadBadge.setVisibility(unread ? View.VISIBLE : View.GONE);

        senderIcon.setImageResource(iconResId);
    }
}
