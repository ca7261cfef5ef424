package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.rx.RxHelper;
import com.teltarel.rxpharmacy.common.CollectionUtils;

import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder,D> extends RecyclerView.Adapter<VH>
{
	public CursorRecyclerAdapter()
	{
		super();
		setHasStableIds(true);
	}

	/**
	 * Swaps in the new cursor without closing the old one, so whoever supplied the old cursor must
	 * close it.
	 */
	public synchronized void swapCursor(Cursor updatedCursor)
	{
		cursor = updatedCursor;
		notifyDataSetChanged();
	}

	@Override public int getItemCount()
	{
		final Cursor current = cursor;
		return (current == null) ? 0 : current.getCount();
	}
	/**
	 * The id is the hash of the key column, so it stays stable across cursor swaps. Rows with an
	 * empty key all share -1, and two keys with the same hash get the same id.
	 */
	@Override public long getItemId(int i)
	{
		String key = getKeyAt(i);
		return (TextUtils.isEmpty(key)) ? -1 : key.hashCode();
	}

	protected abstract boolean isHighlightEnabled();
	protected abstract int getLayoutResId();
	protected abstract String getKeyColumn();
	protected abstract VH createViewHolder(View itemView);
	protected abstract D readItem(Cursor cursor);
	protected abstract void bindItem(D item, VH viewHolder);

	@Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		final Context context = parent.getContext();
		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(getLayoutResId(), parent, false);
		return createViewHolder(view);
	}

	@Override public void onBindViewHolder(VH viewHolder, int position)
	{
		if (isHighlightEnabled()) {
			int background = CollectionUtils.getRowBackground(getItemCount(), position);
			viewHolder.itemView.setBackgroundResource(background);
		}

		// The row is read off the main thread from the cursor current at bind time. A swap before
		// the load runs still reads the old cursor; a late result is bound only while the holder
		// still shows this position.
		RxHelper.subscribeCallable(createLoadCallable(position,cursor), createResultCallback(viewHolder,position));
	}

	// <editor-fold desc="Privates">

	private Cursor cursor;

	/**
	 * Synchronized on the adapter so a background load and getKeyAt do not move the same cursor at
	 * once. Returns null when there is no cursor, it is closed or the position is past its end.
	 */
	protected synchronized D loadItem(int position, Cursor cursor) {
		D element = null;
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.moveToPosition(position)) {
				element = readItem(cursor);
			}
		}
		return element;
	}

	/**
	 * A closed cursor gives a null key rather than throwing, which getItemId turns into -1.
	 */
	private synchronized String getKeyAt(int position) {
		if (cursor != null) {
			if (!cursor.isClosed()) {
				if (cursor.moveToPosition(position)) {
					return DbValueHelper.getString(cursor, getKeyColumn());
				}
			}
		}
		return null;
	}

	private Callable<D> createLoadCallable(final int position, final Cursor cursor) {
		Callable<D> callable = new Callable<D>()
		{
			@Override
			public D call() throws Exception
			{
				return loadItem(position,cursor);
			}
		};
		return callable;
	}

	private Consumer<D> createResultCallback(final VH holder, final int position) {
		Consumer<D> callback = new Consumer<D>()
		{
			@Override
			public void accept(D item)
			{
				if (holder.getBindingAdapterPosition() == position) {
					bindItem(item,holder);
				}
			}
		};
		return callback;
	}

	// </editor-fold>
}
