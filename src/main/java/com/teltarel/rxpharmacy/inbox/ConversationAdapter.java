/*
 * Supplies conversation rows to a RecyclerView through the cursor-backed base adapter. Each cursor
 * row becomes a Conversation, is drawn into the conversation_item layout and is handed to
 * ConversationViewHolder.bind. Rows are keyed by the ConversationId column and are never
 * highlighted.
 */
package com.teltarel.rxpharmacy.inbox;

import android.database.Cursor;
import android.view.View;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Conversation;
import com.teltarel.rxpharmacy.db.CursorRecyclerAdapter;

public class ConversationAdapter extends CursorRecyclerAdapter<ConversationViewHolder, Conversation> {

    @Override
    protected void bindItem(Conversation item, ConversationViewHolder holder) {
        holder.bind(item);
    }

    @Override
    protected Conversation readItem(Cursor cursor) {
        return new Conversation(cursor);
    }

    @Override
    protected ConversationViewHolder createViewHolder(View view) {
        return new ConversationViewHolder(view);
    }

    @Override
    protected String getKeyColumn() {
        return "ConversationId";
    }

    @Override
    protected boolean isHighlightEnabled() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.conversation_item;
    }
}
