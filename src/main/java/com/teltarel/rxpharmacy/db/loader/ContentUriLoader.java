package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader base that reloads its data whenever its content uri is notified of a change.
 * <p>
 * Notifications for changes are handled automatically via a {@link ContentObserver}. The
 * Loader's uri is used as the ContentObserver's criteria.
 * </p>
 * @param <D> The type of the result
 */
public abstract class ContentUriLoader<D> extends AsyncTaskLoader<D> {

	/* Fields */

	private ContentObserver contentObserver;
	/**
	 * Last delivered result, kept so a restart can redeliver it without reloading.
	 */
	private D result;

	/**
	 * Constructor
	 * @param context An application context
	 */
	public ContentUriLoader(Context context) {
		super(context);
	}

	/* AsyncTaskLoader<D> overrides */

	@Override
	public void onCanceled(D data) {
		super.onCanceled(data);

		// Data replaced or cancelled before delivery is released here so its resources are not
		// leaked.
		releaseResult(data);
	}

	@Override
	public void deliverResult(D data) {
		super.deliverResult(data);
		// Cached only after the superclass delivers it, so a result is never cached before it is
		// delivered.
		result = data;
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Stops loading before releasing, so no load in progress can deliver into a released
		// result.
		onStopLoading();

		// Release the resource we're holding on to
		if (result != null) {
			releaseResult(result);
			result = null;
		}

		// Remove the registered observer
		if (contentObserver != null) {
			ContentResolver cr = getContext().getContentResolver();
			cr.unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
	}

	@Override
	protected void onStartLoading() {

		// Deliver cached result if we have one
		if (result != null) {
			// Redelivering the cache first shows old data at once while a reload may follow.
			deliverResult(result);
		}

		// Observe changes to the content uri
		if (contentObserver == null) {

			Uri contentUri = getContentUri();
			// A loader without a uri can never be notified, so this fails fast instead of silently
			// never refreshing.
			if (contentUri == null
					|| TextUtils.isEmpty(contentUri.toString())) {
				throw new IllegalStateException("Content uri cannot be empty");
			}

			contentObserver = new ForceLoadContentObserver();

			// The prepared uri is ignored; registration always uses the original uri.
			prepareUri(contentUri);

			ContentResolver resolver = getContext().getContentResolver();
			// false means only this exact uri is observed, not descendants of it.
			resolver.registerContentObserver(contentUri, false, contentObserver);
		}

		// Reloads if a change arrived while stopped or if nothing has been loaded yet.
		if (takeContentChanged() // Changes detected?
				|| result == null) { // Not initialized?
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	/* Custom methods */

	/**
	 * @return The uri to monitor for content changes
	 */
	protected abstract Uri getContentUri();

	/**
	 * Called with the content uri before the observer is registered; the returned uri is not used
	 * for registering.
	 * @param contentUri Original uri
	 * @return Prepared uri
	 */
	protected Uri prepareUri(Uri contentUri) {
		return contentUri;
	}

	/**
	 * Handles resource cleanup for the given loader result
	 * @param result Loader result to be released
	 */
	protected void releaseResult(D result) {
	}
}
