/*
 * Loads news articles, optionally narrowed to one category, together with the full category list,
 * reloading when notifyNewsFeedChanged posts to NEWS_FEED_URI.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.data.ArticlesAndCategories;
import com.teltarel.rxpharmacy.data.Category;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;

public class NewsFeedLoader extends ContentUriLoader<ArticlesAndCategories> {

	/* Fields */

	private String newsFilterKey;

	private static final Uri NEWS_FEED_URI =
			Uri.parse("content://com.teltarel.medicap.loader/news_feed");

	/**
	 * Notify that the news feed has changed
	 * @param context An application context
	 */
	public static void notifyNewsFeedChanged(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.notifyChange(NEWS_FEED_URI, null);
	}

	public NewsFeedLoader(Context context, Category filterCategory) {
		super(context);

		// Only the category id is kept, so later changes to the Category object do not affect this
		// loader; a null category gives a null key, passed on as is to getNewsArticles.
		newsFilterKey = filterCategory == null ? null : filterCategory.getCategoryId();
	}

	/* ContentUriLoader overrides */

	@Override
	protected Uri getContentUri() {
		return NEWS_FEED_URI;
	}

	@Override
	public ArticlesAndCategories loadInBackground() {

		ArticlesAndCategories articlesAndCategories = new ArticlesAndCategories();

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		articlesAndCategories.setArticles(ReminderNewsDb.getNewsArticles(db, newsFilterKey));
		// Categories are loaded without the filter, so the full category list is returned even
		// when articles are narrowed to one category.
		articlesAndCategories.setCategories(ReminderNewsDb.getNewsCategories(db));

		return articlesAndCategories;
	}
}
