/*
 * Static helpers that store and read medication reminders with their dose trigger rows, and news
 * articles and categories, in SQLite. getReminders loads the current pharmacy first and builds
 * each reminder through buildReminder, which adds the pharmacy name and runs a second query for
 * that reminder's triggers. saveReminder writes the Reminder row and then replaces all its
 * triggers, while a reminder with no triggers goes through deleteReminder, which also cancels its
 * alarm. News rows are written through DbUpdater.insertOrUpdate keyed by article or category id,
 * and old articles are pruned by creation time.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Article;
import com.teltarel.rxpharmacy.data.Category;
import com.teltarel.rxpharmacy.data.DoseReminderTrigger;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.Reminder;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.util.ArrayList;

public class ReminderNewsDb
{
	/**
	 * Builds a reminder from the current row of cursor, which stays positioned because only
	 * triggerCursor is advanced. A reminder with an empty id is returned without a trigger list
	 * being set. Otherwise triggers come back sorted earliest in the day first.
	 */
	private static Reminder buildReminder(SQLiteDatabase db, PharmacyInfo pharmacy, Cursor cursor)
	{
		Reminder reminder = new Reminder(cursor);
		reminder.setPharmacyName(pharmacy.getName());

		final String reminderId = reminder.getReminderId();
		if (TextUtils.isEmpty(reminderId))
		{
			return reminder;
		}

		final String[] selectionArgs = new String[]
			{
				reminderId
			};

		ArrayList<DoseReminderTrigger> list = new ArrayList<DoseReminderTrigger>();
		Cursor triggerCursor = null;
		try
		{
			triggerCursor = db.query("DoseReminderTrigger", null, "ReminderId = ?", selectionArgs, null, null, "TriggerSecondsFromMidnight ASC");
			while (triggerCursor.moveToNext())
			{
				DoseReminderTrigger trigger = new DoseReminderTrigger(triggerCursor);
				list.add(trigger);
			}
		}
		finally
		{
			if (triggerCursor != null)
			{
				triggerCursor.close();
			}
		}
		reminder.setDoses(list);
		return reminder;
	}

	/**
	 * Removes every trigger of the reminder; saveReminder calls it before reinserting, so triggers
	 * dropped from the reminder do not linger.
	 */
	public static void deleteDoseTriggers(SQLiteDatabase db, Reminder reminder)
	{
		if (reminder == null)
		{
			return;
		}
		db.delete("DoseReminderTrigger", "ReminderId = ?", new String[]
		{
			reminder.getReminderId()
		});
	}

	/**
	 * Clears the whole NewsCategory table without a filter.
	 */
	public static void deleteNewsCategories(SQLiteDatabase db)
	{
		db.delete("NewsCategory", null, null);
	}

	public static void deleteOldNewsArticles(SQLiteDatabase db)
	{
		// Thirty days: 30 × 60 × 60 × 24 × 1000 = 2,592,000,000 ms, computed in long arithmetic.
		long MONTH_IN_MILLIS = (30L * 60 * 60 * 24 * 1000L);

		long cutoffMillis = System.currentTimeMillis() - MONTH_IN_MILLIS;
		// With <=, an article created exactly at the cutoff is deleted too.
		String where = "CreatedMillis <= ?";
		String[] args = new String[]
			{
				"" + cutoffMillis
			};

		db.delete("NewsArticle", where, args);
	}

	/**
	 * Deletes the Reminder row and its triggers, then cancels the alarm for the same object; a
	 * null reminder or an empty id returns before any of this, so no alarm is cancelled either.
	 */
	public static void deleteReminder(Context context, SQLiteDatabase db, Reminder reminder)
	{
		if (reminder == null)
		{
			return;
		}

		final String reminderId = reminder.getReminderId();

		if (TextUtils.isEmpty(reminderId))
		{
			return;
		}
		String where = "ReminderId = ?";
		String[] args = new String[]
			{
				reminder.getReminderId()
			};

		db.delete("Reminder", where, args);

		where = "ReminderId = ?";
		args = new String[]
			{
				reminderId
			};
		db.delete("DoseReminderTrigger", where, args);

		RxAlarmReceiver.cancelAlarm(context, reminder);
	}

	/**
	 * A null or empty category id drops the filter and returns articles of all categories, newest
	 * first either way.
	 */
	public static ArrayList<Article> getNewsArticles(SQLiteDatabase db, String categoryId)
	{
		ArrayList<Article> list = new ArrayList<Article>();

		String where = null;
		String[] args = null;
		boolean isNotEmpty = !TextUtils.isEmpty(categoryId);

		if (isNotEmpty)
		{
			where = "CategoryId = ?";
			args = new String[]
				{
					categoryId
				};
		}
		Cursor cursor = null;
		try
		{
			cursor = db.query("NewsArticle", null, where, args, null, null, "CreatedMillis DESC");
			while (cursor.moveToNext())
			{
				Article category = new Article(cursor);
				list.add(category);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	public static ArrayList<Category> getNewsCategories(SQLiteDatabase db)
	{
		ArrayList<Category> list = new ArrayList<Category>();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT * FROM NewsCategory ORDER BY Name ASC", null);
			while (cursor.moveToNext())
			{
				Category category = new Category(cursor);
				list.add(category);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns null when no pharmacy row exists, because buildReminder labels every reminder with
	 * that pharmacy's name.
	 */
	public static ArrayList<Reminder> getReminders(SQLiteDatabase db)
	{
		PharmacyInfo pharmacy = PharmacyDb.getPharmacy(db);
		if (pharmacy == null)
		{
			return null;
		}
		ArrayList<Reminder> list = new ArrayList<Reminder>();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT * FROM Reminder", null);
			while (cursor.moveToNext())
			{
				Reminder reminder = buildReminder(db, pharmacy, cursor);
				list.add(reminder);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	public static void saveNewsArticle(SQLiteDatabase db, Article article)
	{
		if (article == null)
		{
			return;
		}
		ContentValues values = article.toContentValues();
		String where = "ArticleId = ?";
		String[] args = new String[]
			{
				article.getArticleId()
			};

		DbUpdater.insertOrUpdate(db, "NewsArticle", values, where, args);
	}

	public static void saveNewsCategory(SQLiteDatabase db, Category category)
	{
		if (category == null)
		{
			return;
		}

		ContentValues values = category.toContentValues();
		String where = "CategoryId = ?";
		String[] args = new String[]
			{
				category.getCategoryId()
			};

		DbUpdater.insertOrUpdate(db, "NewsCategory", values, where, args);
	}

	/**
	 * Order matters when triggers are present: the Reminder row is written, its old triggers are
	 * deleted, and then each trigger in the list is inserted.
	 */
	public static void saveReminder(Context context, SQLiteDatabase db, Reminder reminder)
	{
		if (reminder == null)
		{
			return;
		}

		// A reminder without triggers is removed.
		ArrayList<DoseReminderTrigger> doseTriggers = reminder.getDoses();
		if (CollectionUtils.isEmpty(doseTriggers))
		{
			deleteReminder(context, db, reminder);
			return;
		}

		// Update reminder record.
		ContentValues values = reminder.toContentValues();
		String where = "ReminderId = ?";
		String[] args = new String[]
			{
				reminder.getReminderId()
			};

		DbUpdater.insertOrUpdate(db, "Reminder", values, where, args);

		// Remove old triggers;
		deleteDoseTriggers(db, reminder);

		// Write new triggers.
		for (DoseReminderTrigger trigger : doseTriggers)
		{
			insertDoseTrigger(db, trigger);
		}
	}

	/**
	 * Null entries in the trigger list are skipped; CONFLICT_REPLACE replaces a row that clashes
	 * on a unique or primary key instead of failing.
	 */
	private static void insertDoseTrigger(SQLiteDatabase db, DoseReminderTrigger doseTrigger)
	{
		if (doseTrigger == null)
		{
			return;
		}
		ContentValues values = doseTrigger.toContentValues();
		db.insertWithOnConflict("DoseReminderTrigger", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
