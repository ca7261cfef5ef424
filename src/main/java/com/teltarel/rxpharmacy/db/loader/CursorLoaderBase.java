package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader which provides cursors
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {

	private ContentObserver contentObserver;

	private Cursor cursor;

	public CursorLoaderBase(Context context) {
		super( context );
	}

	@Override
public void deliverResult(Cursor cursor) {
		// A result arriving after reset has no receiver, so it is closed here rather than leaked.
		if ( isReset() ) {
			// The Loader has been reset; ignore the result and invalidate the data.
			if ( cursor != null ) {
				cursor.close();
			}
			return;
		}

		// Hold a reference to the old data so it doesn't get garbage collected.
		// We must protect it until the new data has been delivered.
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;

		if ( isStarted() ) {
			// The Loader is in a started state, so we can immediately
			// deliver the result.
			super.deliverResult( cursor );
		}

		// At this point we can release the resources associated with 'oldCursor'
		// if needed; now that the new result is delivered we know that it is no longer in use.
		if ( oldCursor != null && oldCursor != cursor ) {
			// Skipped when the same cursor is redelivered from onStartLoading, since closing it
			// would break the cursor just handed out.
			if ( !oldCursor.isClosed() ) {
				oldCursor.close();
			}
		}
	}

	@Override public Cursor loadInBackground() {
		// Executed on a background thread so it is okay to do a long-running
		// query here.
		Cursor cursor = queryCursor();

		if ( cursor != null ) {
			// Ensure the cursor window is filled.
			try {
				// Forces the query to run on the background thread; if it throws, the cursor is
				// closed before rethrowing so it does not leak.
				cursor.getCount();
			} catch ( RuntimeException e ) {
				cursor.close();
				throw e;
			}
		}

		synchronized ( this ) {
			return cursor;
		}
	}

	protected abstract Cursor queryCursor();

	protected abstract Uri getContentUri();

	@Override public void onCanceled(Cursor oldCursor) {
		super.onCanceled( oldCursor );
		closeCursor( oldCursor );
	}

	protected void closeCursor(Cursor cursor) {
		if ( cursor != null && !cursor.isClosed() ) {
			cursor.close();
		}
	}

	@Override
protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped.
		onStopLoading();

		closeCursor( cursor );

		this.cursor = null;

		if ( contentObserver != null ) {
			getContext().getContentResolver().unregisterContentObserver( contentObserver );
			contentObserver = null;
		}
	}

	@Override
protected void onStartLoading() {
		if ( this.cursor != null ) {
			deliverResult( this.cursor );
		}

		// Registered once and kept until onReset; a change to the URI marks the content changed
		// and triggers a reload while started.
		if ( contentObserver == null ) {
			final Uri contentUri = getContentUri();
			if ( contentUri == null || TextUtils.isEmpty( contentUri.toString() ) ) {
				// Fails fast because an observer cannot be registered without a URI.
				throw new IllegalStateException( "Content uri cannot be empty" );
			}

			contentObserver = new ForceLoadContentObserver();
			getContext().getContentResolver().registerContentObserver( contentUri, false, contentObserver );
		}

		// Load again if the content changed or nothing has been loaded yet.
		if ( takeContentChanged() || this.cursor == null ) {
			forceLoad();
		}
	}

	@Override
protected void onStopLoading() {
		super.onStopLoading();

		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

}
