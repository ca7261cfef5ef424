/*
 * Builds message rows from a cursor and marks which rows start a new group. Each item wraps the
 * message at its position plus a flag, which loadItem sets by comparing the row with the one
 * before it. bindItem then passes that item to MessageViewHolder along with the account and store
 * id set on the adapter.
 */
package com.teltarel.rxpharmacy.inbox;

import android.database.Cursor;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.InboxMessage;
import com.teltarel.rxpharmacy.data.MessageItem;
import com.teltarel.rxpharmacy.db.CursorRecyclerAdapter;

public class MessageListAdapter extends CursorRecyclerAdapter<MessageViewHolder, MessageItem> {

    private Account account;
    private String storeId;

    /**
     * Changing the account or the store id rebinds every row, because both values are passed to
     * each holder on bind rather than stored in the items.
     */
    public void setAccount(Account account){
        this.account = account;
        notifyDataSetChanged();
    }

    public void setStoreId(String storeId){
        this.storeId = storeId;
        notifyDataSetChanged();
    }

    @Override
    protected MessageItem readItem(Cursor cursor) {
        return null;
    }

    @Override
    protected MessageViewHolder createViewHolder(View view) {
        return new MessageViewHolder(view);
    }

    @Override
    protected synchronized MessageItem loadItem(int position, Cursor cursor) {
        final long MILLISECONDS_PER_MINUTE = 1000*60;
        final long MESSAGE_MATCHING_GROUPING_INTERVAL = 5*MILLISECONDS_PER_MINUTE;

        MessageItem item = new MessageItem();
        InboxMessage currentMessage = null;
        boolean enableSeparator = false;
        // The flag is on for a missing cursor or row, for the first row, when the sender type
        // differs from the previous message's, or when at least five minutes separate the two.
        // Example: same sender type, 300,000 ms apart, gives 300,000 >= 300,000, so a new group
        // starts; 299,000 ms apart stays grouped.
        if(cursor==null||!cursor.moveToPosition(position)){
            enableSeparator = true;
        }else{
            currentMessage = new InboxMessage(cursor);
            if(position<1||!cursor.moveToPrevious()){
                enableSeparator = true;
            }else{
                InboxMessage previousMessage = new InboxMessage(cursor);

                String currentRole = currentMessage.getUserType();
                String previousRole = previousMessage.getUserType();

                if(!currentRole.equals(previousRole)){
                    enableSeparator = true;
                }
                else{
                    long currentTime = currentMessage.getCreatedDateMillis();
                    long previousTime = previousMessage.getCreatedDateMillis();
                    if((currentTime-previousTime)>=MESSAGE_MATCHING_GROUPING_INTERVAL){
                        enableSeparator = true;
                    }
                }
            }
        }
        item.setEnabled(enableSeparator);
        item.setMessage(currentMessage);
        return item;
    }

    @Override
    protected void bindItem(MessageItem item, MessageViewHolder holder) {
        holder.bind(account, item, storeId);
    }

    @Override
    protected String getKeyColumn() {
        return "MessageId";
    }

    @Override
    protected boolean isHighlightEnabled() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.message_item;
    }

}
