/*
 * Opens one shared SQLite file, RxDatabase.db at schema version 14, and defines every table in it.
 * onCreate builds the full current schema on a fresh install. onUpgrade drops and rebuilds the
 * location, profile, news and order history groups, which throws their rows away, but keeps
 * Account and only alters it. onDowngrade rebuilds Account as well. The steps written here never
 * drop Pharmacy, Reminder or DoseReminderTrigger. Messaging and order history tables are built and
 * migrated through MessagingDb and OrderHistoryDb.
 */
package com.teltarel.rxpharmacy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RxDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Lazy singleton. It is synchronized so two threads calling at once cannot build two helpers
	 * on the same file. The application context is stored rather than the caller's, so the static
	 * field keeps no Activity alive.
	 */
	public static synchronized RxDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new RxDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLiteOpenHelper calls this only when the file has no schema yet. It creates every table
		// at the current version, so onUpgrade never runs for that install.
		createPharmacyTable(db);
		createLocationTables(db);
		createAccountTable(db);
		createProfileTables(db);
		createNewsTables(db);
		MessagingDb.createAllTables(db);
		// Reminder and DoseReminderTrigger are created only here. They share ReminderId as plain
		// TEXT with no foreign key. Neither upgrade nor downgrade drops them, so reminders survive
		// version changes.
		db.execSQL("CREATE TABLE Reminder ("
			+ "_id INTEGER PRIMARY KEY,ReminderId TEXT UNIQUE,"
			+ "DoseMessage TEXT,DayOfWeekFlags INTEGER DEFAULT 1,"
			+ "RefillMessage TEXT,"
			+ "DosePerRefill INTEGER,RefillStartTimeMillis INTEGER DEFAULT 0,"
			+ "RemindDaysBeforeRefill INTEGER,RefillTriggerSecondsFromMidnight INTEGER,"
			+ "IsRefillActive INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE DoseReminderTrigger ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "ReminderId TEXT,TriggerSecondsFromMidnight INTEGER)");
		createOrderHistoryTable(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Unlike onUpgrade, this also drops Account, so going back a version loses the stored
		// account and its UserToken.
		dropAndCreateLocationTables(db);
		dropAndCreateAccountTable(db);
		dropAndCreateProfileTables(db);
		dropAndCreateNewsTables(db);
		MessagingDb.dropAndRecreateTables(db);
		dropAndCreateOrderHistoryTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Runs when the stored version is lower than DATABASE_VERSION. The cached location,
		// profile, news and order history rows are discarded and must be fetched again. Account is
		// migrated in place so the signed-in account is kept.
		dropAndCreateLocationTables(db);
		upgradeAccountTable(db,oldVersion);
		dropAndCreateProfileTables(db);
		dropAndCreateNewsTables(db);
		MessagingDb.onUpgrade(db,oldVersion);
		dropAndCreateOrderHistoryTable(db);
	}

	/**
	 * Raising this makes every existing install run onUpgrade on its next open.
	 */
	private static final int DATABASE_VERSION = 14;
	private static final String DATABASE_NAME = "RxDatabase.db";

	private static RxDatabaseHelper instance;

	/**
	 * Private so that getInstance is the only way to get a helper.
	 */
	private RxDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// <editor-fold desc="Table Creation">

	private void createAccountTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE Account ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "PharmacyId TEXT,AccountId TEXT UNIQUE,"
			+ "UserToken TEXT,"
			+ "Email TEXT,EmailVerified INTEGER DEFAULT 0,"
			+ "Phone TEXT,PhoneVerified INTEGER DEFAULT 0,"
			+ "PromptHipaaConsent INTEGER DEFAULT 1)");
	}

	private void createNewsTables(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE NewsCategory ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "CategoryId TEXT UNIQUE,"
			+ "Name TEXT)");
		db.execSQL("CREATE TABLE NewsArticle ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "ArticleId TEXT UNIQUE,"
			+ "CategoryId TEXT,"
			+ "Title TEXT,"
			+ "Subtitle TEXT,"
			+ "ArticleUrlPath TEXT,"
			+ "ThumbIconUrl TEXT,"
			+ "Type TEXT,"
			+ "CreatedMillis INTEGER DEFAULT 0)");
	}

	private void createOrderHistoryTable(SQLiteDatabase db)
	{
		OrderHistoryDb.createOrderHistoryTable(db);
	}

	private void createPharmacyTable(SQLiteDatabase db)
	{
		// The fragment carries its own trailing comma so it joins the column list like the inline
		// parts.
		final String col_defaultLocationId =
			"DefaultLocationId TEXT,";
		db.execSQL("CREATE TABLE Pharmacy ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "PharmacyId TEXT UNIQUE,"
			+ "PharmacyName TEXT,"
			+ col_defaultLocationId
			+ "PrimaryColor INTEGER,SecondaryColor INTEGER,"
			+ "FocusColor INTEGER,TitleColor INTEGER,LogoUrl TEXT,"
			+ "AcceptedTermsOfService INTEGER DEFAULT 0,"
			+ "ForceUpdate INTEGER DEFAULT 0,"
			+ "LastUpdatedMillis INTEGER DEFAULT 0)");
	}

	private void createLocationTables(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE Location ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "PharmacyId TEXT,LocationId TEXT UNIQUE,"
			+ "LocationName TEXT,"
			+ "PhoneNumber TEXT,Email TEXT,Fax TEXT,"
			+ "AddressLine1 TEXT,AddressLine2 TEXT,"
			+ "City TEXT,State TEXT,ZipCode TEXT,"
			+ "Country TEXT,"
			+ "Latitude DOUBLE,Longitude DOUBLE,"
			+ "TimeZoneId TEXT)");
		db.execSQL("CREATE TABLE Hours ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "LocationId TEXT,DayOfWeek INTEGER,"
			+ "OpenSecondsFromMidnight INTEGER,"
			+ "CloseSecondsFromMidnight INTEGER)");
		db.execSQL("CREATE TABLE Promotion ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "RecordId TEXT UNIQUE,PharmacyId TEXT,"
			+ "IconUrl TEXT,"
			+ "DisplayHtml TEXT,"
			+ "StartMillis INTEGER DEFAULT 0,"
			+ "ExpirationMillis INTEGER DEFAULT NULL,"
			+ "IsActive INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE PharmacyProperties ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "PharmacyId TEXT UNIQUE,"
			+ "CouponUrl TEXT,"
			+ "IsPhoneOnboarding INTEGER DEFAULT 0,"
			+ "IsPharmacyCancelled INTEGER DEFAULT 0,"
			+ "ShowInbox INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE LocationProperties ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "PharmacyId TEXT,"
			+ "LocationId TEXT UNIQUE,"
			+ "EnableScanning INTEGER DEFAULT 1,"
			+ "BarcodeScanMap TEXT,"
			+ "FirstNameRequired INTEGER DEFAULT 1,"
			+ "AllowsDelivery INTEGER DEFAULT 0,"
			+ "AllowsMail INTEGER DEFAULT 0,"
			+ "AllowsPickup INTEGER DEFAULT 1,"
			+ "AllowsKiosk INTEGER DEFAULT 0,"
			+ "AllowsCurbside INTEGER DEFAULT 0,"
			+ "AllowsComments INTEGER DEFAULT 0,"
			+ "AllowsDeliveryDetails INTEGER DEFAULT 0,"
			+ "ShowInbox INTEGER DEFAULT 0,"
			+ "InboxCreateConversationEnabled INTEGER DEFAULT 0,"
			+ "CommentCharLimit INTEGER)");
	}

	private void createProfileTables(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE Profile ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "AccountId TEXT,"
			+ "ProfileId TEXT UNIQUE,"
			+ "FirstName TEXT,"
			+ "LastName TEXT,"
			+ "DateOfBirth TEXT,"
			+ "Phone TEXT,"
			+ "PhoneVerified INTEGER DEFAULT 0,"
			+ "DefaultDeliveryType TEXT,"
			+ "DefaultLocationId TEXT,"
			+ "DefaultAddressId TEXT)");
		db.execSQL("CREATE TABLE Medication ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "AccountId TEXT,"
			+ "ProfileId TEXT,MedicationId TEXT UNIQUE,"
			+ "RxNumber TEXT,RxName TEXT,"
			+ "LastRefilledMillis INTEGER DEFAULT 0,"
			+ "NumberOfRefillsLeft INTEGER DEFAULT NULL)");
		db.execSQL("CREATE TABLE Address ("
			+ "_id INTEGER PRIMARY KEY,"
			+ "AccountId TEXT,"
			+ "AddressId TEXT UNIQUE,"
			+ "AddressName TEXT,"
			+ "AddressLine1 TEXT,AddressLine2 TEXT,"
			+ "City TEXT,State TEXT,ZipCode TEXT)");
	}

	// </editor-fold>

	// <editor-fold desc="Table Manipulation">

	private void dropAndCreateAccountTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS Account");
		createAccountTable(db);
	}

	private void dropAndCreateNewsTables(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS NewsCategory");
		db.execSQL("DROP TABLE IF EXISTS NewsArticle");
		createNewsTables(db);
	}

	private void dropAndCreateOrderHistoryTable(SQLiteDatabase db)
	{
		OrderHistoryDb.dropOrderHistoryTable(db);
		OrderHistoryDb.createOrderHistoryTable(db);
	}

	private void dropAndCreateLocationTables(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS Location");
		db.execSQL("DROP TABLE IF EXISTS Hours");
		db.execSQL("DROP TABLE IF EXISTS Promotion");
		db.execSQL("DROP TABLE IF EXISTS PharmacyProperties");
		db.execSQL("DROP TABLE IF EXISTS LocationProperties");
		createLocationTables(db);
	}

	private void dropAndCreateProfileTables(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS Profile");
		db.execSQL("DROP TABLE IF EXISTS Medication");
		db.execSQL("DROP TABLE IF EXISTS Address");
		createProfileTables(db);
	}

	/**
	 * The guard is needed because SQLite's ALTER TABLE ADD fails on a column that already exists,
	 * and createAccountTable already includes Phone and PhoneVerified. For example, an install at
	 * version 2 upgrading to 14 gains both columns, while one at version 3 or later is left
	 * unchanged.
	 */
	private void upgradeAccountTable(SQLiteDatabase db, int oldVersion)
	{
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE Account ADD Phone TEXT");
			db.execSQL("ALTER TABLE Account ADD PhoneVerified INTEGER DEFAULT 0");
		}
	}

	// </editor-fold>

}
