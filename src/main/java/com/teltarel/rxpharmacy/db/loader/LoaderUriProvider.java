package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Owns the authority of the loader uris (content://com.teltarel.medicap.loader/...). The uris are
 * only change notification keys and hold no data, but the system accepts observers and
 * notifications only for an authority that a provider declares.
 */
public class LoaderUriProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returns true so the provider counts as loaded; it has nothing to set up.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No data lives behind these uris, so queries give no cursor and writes change nothing.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
