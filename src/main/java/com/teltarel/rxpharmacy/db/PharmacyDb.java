/*
 * Static helpers that read and write one pharmacy's records in SQLite: the Pharmacy row, its
 * Location rows with their Hours, per-location and pharmacy-wide property rows, and Promotion
 * rows. Reads build model objects straight from cursor rows, and each location loaded through
 * readLocation also gets its hours from a second query on the same database. Writes turn model
 * objects into ContentValues and pass them, with a where clause on their id, to
 * DbUpdater.insertOrUpdate. Most lookups start from a PharmacyInfo obtained from getPharmacy and
 * return null when it or its pharmacy id is missing. Some reads also write: getDefaultLocation may
 * store a new default, and the promotion queries delete expired rows first.
 */
package com.teltarel.rxpharmacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.config.AppConfig;
import com.teltarel.rxpharmacy.data.AccountSettings;
import com.teltarel.rxpharmacy.data.Hours;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.LocationProperties;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.Promotion;
import com.teltarel.rxpharmacy.network.FileDownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PharmacyDb
{
	/**
	 * Matches the row on RecordId; nothing is written when the promotion, or the ContentValues it
	 * produces, is null.
	 */
	public static void updatePromotion(SQLiteDatabase db, Promotion promotion)
	{
		if (promotion == null)
		{
			return;
		}

		ContentValues propertyValues = promotion.toContentValues();
		if (propertyValues == null)
		{
			return;
		}

		String where = "RecordId = ?";
		String[] args = new String[]
			{
				promotion.getRecordId()
			};

		DbUpdater.insertOrUpdate(db, "Promotion", propertyValues, where, args);
	}

	/**
	 * Builds a Location from the cursor's current row and runs a separate Hours query for it, so a
	 * caller looping over a Location cursor issues one extra query per row; this method itself
	 * does not advance the cursor. An empty location id makes getHours return null, which is then
	 * passed to setHours.
	 */
	private static Location readLocation(SQLiteDatabase db, Cursor cursor)
	{
		Location location = new Location(cursor);
		final String locationId = location.getLocationId();

		ArrayList<Hours> hours = getHours(db, locationId);
		location.setHours(hours);

		return location;
	}

	public static void deleteHours(SQLiteDatabase db, String locationId)
	{
		// A null or empty id returns without deleting, so this delete never runs with an
		// unfiltered argument; the three deletes below follow the same rule.
		if (TextUtils.isEmpty(locationId))
		{
			return;
		}

		String where = "LocationId = ?";
		db.delete("Hours", where, new String[]
			{
				locationId
			});
	}

	public static void deleteLocationProperties(SQLiteDatabase db, String pharmacyId)
	{
		if (TextUtils.isEmpty(pharmacyId))
		{
			return;
		}

		String where = "PharmacyId = ?";
		db.delete("LocationProperties", where, new String[]
			{
				pharmacyId
			});
	}

	public static void deleteLocations(SQLiteDatabase db, String pharmacyId)
	{
		if (TextUtils.isEmpty(pharmacyId))
		{
			return;
		}

		String where = "PharmacyId = ?";
		db.delete("Location", where, new String[]
			{
				pharmacyId
			});
	}

	public static void deletePharmacyProperties(SQLiteDatabase db, String pharmacyId)
	{
		if (TextUtils.isEmpty(pharmacyId))
		{
			return;
		}

		String where = "PharmacyId = ?";
		db.delete("PharmacyProperties", where, new String[]
			{
				pharmacyId
			});
	}

	/**
	 * Unlike the other deletes, this one has no filter and removes the promotions of every
	 * pharmacy.
	 */
	public static void deletePromotions(SQLiteDatabase db)
	{
		db.delete("Promotion", null, null);
	}

	public static void insertHours(SQLiteDatabase db, Hours hours)
	{
		ContentValues values = hours.toContentValues();
		// CONFLICT_REPLACE makes an insert that collides with a unique or primary key constraint
		// replace the existing row instead of failing.
		db.insertWithOnConflict("Hours", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Only the first Pharmacy row is read; null when the table is empty. savePharmacyInternal
	 * deletes rows for any other pharmacy id, which keeps a single pharmacy in the table after
	 * each save.
	 */
	public static PharmacyInfo getPharmacy(SQLiteDatabase db)
	{
		PharmacyInfo info = null;

		String sql = "SELECT * FROM Pharmacy";

		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql, null);
			// There should be only one pharmacy per database.
			if (cursor.moveToNext())
			{
				info = new PharmacyInfo(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return info;
	}

	/**
	 * Returns null, not an empty list, when info or its pharmacy id is missing; an empty list
	 * means the pharmacy has no Location rows. Each location comes back with its hours attached.
	 */
	public static ArrayList<Location> getLocations(SQLiteDatabase db, PharmacyInfo info)
	{
		if (info == null)
		{
			return null;
		}

		final String pharmacyId = info.getPharmacyId();

		if (TextUtils.isEmpty(pharmacyId))
		{
			return null;
		}
		ArrayList<Location> list = new ArrayList<Location>();
		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				pharmacyId
			};

		try
		{
			cursor = db.query("Location", null, "PharmacyId = ?", selectionArgs, null, null, null);
			while (cursor.moveToNext())
			{
				Location location = readLocation(db, cursor);
				list.add(location);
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
	 * Looks up the location whose id is info's default id; if no row has that id, it falls back to
	 * the first Location row for the pharmacy and stores that as the new default. Example: the
	 * default id is L9, no such row exists, and the pharmacy has L1 and L2; the result is
	 * whichever of those the query yields first, and the Pharmacy row is rewritten with that id.
	 */
	public static Location getDefaultLocation(SQLiteDatabase db, PharmacyInfo info)
	{
		if (info == null)
		{
			return null;
		}

		final String defaultLocationId = info.getDefaultLocationId();

		// An empty default id returns null here, so the fallback below only repairs a default that
		// points at a missing row.
		if (TextUtils.isEmpty(defaultLocationId))
		{
			return null;
		}
		Location location = null;
		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				defaultLocationId
			};

		try
		{
			cursor = db.query("Location", null, "LocationId = ?", selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				location = readLocation(db, cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// If there is no location matching default id,
		// set the location with this pharmacy id as default to fix this issue.
		if (location == null)
		{
			Location foundLocation = getPharmacyLocation(db, info);
			if (foundLocation != null)
			{
				// This also changes info's default id in memory, because assignDefaultLocation
				// sets it on the passed object before writing.
				assignDefaultLocation(db, info, foundLocation.getLocationId());
				location = foundLocation;
			}
		}

		return location;
	}

	/**
	 * Get the pharmacy location matching pharmacy id.
	 *
	 * @param db SQLiteDatabase
	 * @param info PharmacyInfo
	 * @return Location
	 */
	public static Location getPharmacyLocation(SQLiteDatabase db, PharmacyInfo info)
	{
		if (info == null)
		{
			return null;
		}

		final String pharmacyId = info.getPharmacyId();

		if (TextUtils.isEmpty(pharmacyId))
		{
			return null;
		}
		Location location = null;
		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				pharmacyId
			};

		try
		{
			// No ORDER BY is given, so when a pharmacy has several locations the one returned is
			// whichever row SQLite yields first.
			cursor = db.query("Location", null, "PharmacyId = ?", selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				location = readLocation(db, cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return location;
	}

	/**
	 * Returns null for an empty id and an empty list when no hours exist. Rows are sorted by day,
	 * then by opening time, so a day with a split schedule lists its morning slot before its
	 * afternoon one.
	 */
	public static ArrayList<Hours> getHours(SQLiteDatabase db, String locationId)
	{
		if (TextUtils.isEmpty(locationId))
		{
			return null;
		}
		ArrayList<Hours> list = new ArrayList<Hours>();
		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				locationId
			};

		try
		{
			cursor = db.query("Hours", null, "LocationId = ?", selectionArgs, null, null, "DayOfWeek ASC, OpenSecondsFromMidnight ASC");
			while (cursor.moveToNext())
			{
				Hours hours = new Hours(cursor);
				list.add(hours);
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
	 * With withHours false the extra Hours query is skipped and setHours is never called on the
	 * returned Location.
	 */
	public static Location getLocation(SQLiteDatabase db, String locationId, boolean withHours)
	{
		if (TextUtils.isEmpty(locationId))
		{
			return null;
		}
		Location location = null;
		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				locationId
			};

		try
		{
			cursor = db.query("Location", null, "LocationId = ?", selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				if (withHours)
				{
					location = readLocation(db, cursor);
				}
				else
				{
					location = new Location(cursor);
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return location;
	}

	/**
	 * Keys the result by LocationId; rows with an empty LocationId are dropped, and if two rows
	 * share an id the one read later replaces the earlier in the map.
	 */
	public static HashMap<String, LocationProperties> getLocationProperties(SQLiteDatabase db, PharmacyInfo info)
	{
		if (info == null)
		{
			return null;
		}
		final String pharmacyId = info.getPharmacyId();
		if (TextUtils.isEmpty(pharmacyId))
		{
			return null;
		}
		HashMap<String, LocationProperties> map = new HashMap<String, LocationProperties>();

		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				pharmacyId
			};

		try
		{
			cursor = db.query("LocationProperties", null, "PharmacyId = ?", selectionArgs, null, null, null);
			while (cursor.moveToNext())
			{
				LocationProperties properties = new LocationProperties(cursor);
				final String locationId = properties.getLocationId();
				if (TextUtils.isEmpty(locationId))
				{
					continue;
				}
				map.put(locationId, properties);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * Reads at most the first PharmacyProperties row for the pharmacy; null when there is none.
	 */
	public static AccountSettings getPharmacyProperties(SQLiteDatabase db, PharmacyInfo info)
	{
		if (info == null)
		{
			return null;
		}

		final String pharmacyId = info.getPharmacyId();

		if (TextUtils.isEmpty(pharmacyId))
		{
			return null;
		}
		AccountSettings recurringOrder = null;
		Cursor cursor = null;

		String[] selectionArgs = new String[]
			{
				pharmacyId
			};

		try
		{
			cursor = db.query("PharmacyProperties", null, "PharmacyId = ?", selectionArgs, null, null, null);
			if (cursor.moveToNext())
			{
				recurringOrder = new AccountSettings(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return recurringOrder;
	}

	/**
	 * Returns the first active promotion, or null when none matches or info lacks a pharmacy id.
	 * Reading also deletes expired promotions, so the database must be writable.
	 */
	public static Promotion getPromotion(SQLiteDatabase db, PharmacyInfo info)
	{
		Promotion promotion = null;
		Cursor cursor = null;
		try
		{
			cursor = queryActivePromotions(db, info);
			if (cursor == null)
			{
				return null;
			}

			if (cursor.moveToNext())
			{
				promotion = new Promotion(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return promotion;
	}

	/**
	 * Unlike getPromotion, an empty list comes back when nothing matches, while null still means
	 * info or its pharmacy id was missing.
	 */
	public static ArrayList<Promotion> getPromotions(SQLiteDatabase db, PharmacyInfo info)
	{
		ArrayList<Promotion> list = new ArrayList<>();
		Cursor cursor = null;
		try
		{
			cursor = queryActivePromotions(db, info);
			if (cursor == null)
			{
				return null;
			}

			while (cursor.moveToNext())
			{
				Promotion promotion = new Promotion(cursor);
				boolean shouldSkip = false;

				if (!AppConfig.getInstance().isInboxEnabled())
				{
					String url = promotion.getDisplayHtml();
					boolean isInboxUrl = !TextUtils.isEmpty(url) && url.contains("inbox://");

					if (isInboxUrl)
					{
						shouldSkip = true;
					}
				}

				if (!shouldSkip)
				{
					list.add(promotion);
				}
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
	 * Shared by getPromotion and getPromotions; the caller owns the returned cursor and must close
	 * it.
	 */
	private static Cursor queryActivePromotions(SQLiteDatabase db, PharmacyInfo info)
	{
		if (info == null)
		{
			return null;
		}

		final String pharmacyId = info.getPharmacyId();

		if (TextUtils.isEmpty(pharmacyId))
		{
			return null;
		}
		// One timestamp string serves both the expiry delete and the start filter, so both compare
		// against the same instant. Example: at now = 1000, a row with ExpirationMillis 900 is
		// deleted, and a row with StartMillis 1200 is kept but not returned.
		final String now = "" + System.currentTimeMillis();

		// Delete expired promotions.
		String where = "ExpirationMillis < ?";
		db.delete("Promotion", where, new String[]
			{
				now
			});

		String[] selectionArgs = new String[]
			{
				pharmacyId, now, "1"
			};

		return db.query("Promotion", null, "PharmacyId = ? AND StartMillis < ? AND IsActive = ?", selectionArgs, null, null, null);
	}

	/**
	 * Sets the id on the passed pharmacy object, then writes the whole Pharmacy row from it, not
	 * only the default-location column.
	 */
	public static void assignDefaultLocation(SQLiteDatabase db, PharmacyInfo pharmacy, String locationId)
	{
		if (pharmacy == null ||
			TextUtils.isEmpty(locationId))
		{
			return;
		}
		pharmacy.setDefaultLocationId(locationId);
		ContentValues values = pharmacy.toContentValues();
		String where = "PharmacyId = ?";
		String[] args = new String[]
			{
				pharmacy.getPharmacyId()
			};

		DbUpdater.insertOrUpdate(db, "Pharmacy", values, where, args);
	}

	public static void savePharmacy(Context context, SQLiteDatabase db, PharmacyInfo pharmacy)
	{
		savePharmacyInternal(context, db, pharmacy, false);
	}

	/**
	 * Order matters: other pharmacies are removed first, then the stored logo URL is read before
	 * the new values overwrite it, so the comparison below sees the old URL.
	 */
	private static void savePharmacyInternal(Context context, SQLiteDatabase db, PharmacyInfo pharmacy, boolean forceUpdate)
	{
		if (pharmacy == null)
		{
			return;
		}

		Context appContext = context.getApplicationContext();

		// Remove previous pharmacies.
		db.delete("Pharmacy", "NOT PharmacyId = ?", new String[]
			{
				pharmacy.getPharmacyId()
			});

		String where = "PharmacyId = ?";
		String[] args = new String[]
			{
				pharmacy.getPharmacyId()
			};

		// Read the logo URL currently saved for this pharmacy.
		String savedLogoUrl = null;
		Cursor cursor = null;
		try
		{
			cursor = db.query("Pharmacy", null, where, args, null, null, null);
			if (cursor.moveToNext())
			{
				PharmacyInfo saved = new PharmacyInfo(cursor);
				savedLogoUrl = saved.getLogoUrl();
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// Delete saved logo file if the saved and new URL differ.
		final String newUrl = pharmacy.getLogoUrl();
		// A null new URL keeps the file. When no row existed yet, savedLogoUrl stays null, so any
		// non-null new URL deletes the logo file.
		if (newUrl != null && !newUrl.equals(savedLogoUrl))
		{
			File file = FileDownloadRequest.getFilesDirFile(appContext, "logo");
			file.delete();
		}

		ContentValues values = pharmacy.toContentValues();

		// Only the forced path clears ForceUpdate and stamps LastUpdatedMillis; a plain save
		// leaves those columns to whatever toContentValues returns.
		if (forceUpdate)
		{
			values.put("ForceUpdate", 0);
			long now = System.currentTimeMillis();
			values.put("LastUpdatedMillis", now);
		}

		DbUpdater.insertOrUpdate(db, "Pharmacy", values, where, args);
	}

	public static void savePharmacyForced(Context context, SQLiteDatabase db, PharmacyInfo pharmacy)
	{
		savePharmacyInternal(context, db, pharmacy, true);
	}

	public static void setForceUpdate(SQLiteDatabase db, String pharmacyId, boolean force)
	{
		if (TextUtils.isEmpty(pharmacyId))
		{
			return;
		}
		// Only PharmacyId and ForceUpdate are in the values, with force stored as 1 or 0; no other
		// Pharmacy column is written.
		ContentValues values = new ContentValues();
		values.put("PharmacyId", pharmacyId);
		values.put("ForceUpdate", (force ? 1 : 0));
		DbUpdater.insertOrUpdate(db, "Pharmacy", values, "PharmacyId = ?", new String[]
			{
				pharmacyId
			});
	}

	public static void updateLocation(SQLiteDatabase db, Location location)
	{
		ContentValues values = location.toContentValues();
		DbUpdater.insertOrUpdate(db, "Location", values, "LocationId = ?", new String[]
			{location.getLocationId()});
	}

	/**
	 * Keyed on LocationId, although deleteLocationProperties clears these rows by PharmacyId.
	 */
	public static void updateLocationProperties(SQLiteDatabase db, LocationProperties properties)
	{
		if (properties == null)
		{
			return;
		}

		ContentValues propertyValues = properties.toContentValues();
		if (propertyValues == null)
		{
			return;
		}

		DbUpdater.insertOrUpdate(db, "LocationProperties", propertyValues, "LocationId = ?", new String[]
			{properties.getLocationId()});
	}

	/**
	 * Keyed on the pharmacy id carried by the settings object, the same column
	 * getPharmacyProperties reads by; null settings or null values write nothing.
	 */
	public static void updatePharmacyProperties(SQLiteDatabase db, AccountSettings properties)
	{
		if (properties == null)
		{
			return;
		}

		ContentValues propertyValues = properties.toContentValues();
		if (propertyValues == null)
		{
			return;
		}

		DbUpdater.insertOrUpdate(db, "PharmacyProperties", propertyValues, "PharmacyId = ?", new String[]
			{properties.getPharmacyId()});
	}
}
