/*
 * Static reads, writes and deletes for the account, profile, medication and address tables, run on
 * a database the caller passes in. Every query closes its cursor in a finally block. Profile reads
 * add the default location through PharmacyDb and the inbox user through MessagingDb. Medication
 * reads run one extra profile query per row. Saves go through DbUpdater.insertOrUpdate, matched on
 * each record's own id column.
 */
package com.teltarel.rxpharmacy.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.Address;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.PatientProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class RxQueries
{
	/**
	 * Runs the deletes one after another: account, profile, medication and address rows, then
	 * messaging branch links. Pharmacy and location tables are kept.
	 */
	public static void clearAll(SQLiteDatabase db)
	{
		deleteAllAccounts(db);
		deleteAllProfiles(db);
		deleteAllMedications(db);
		deleteAllAddresses(db);
		MessagingDb.deleteAllBranchLinks(db);
	}

	// <editor-fold desc="Delete Queries">

	public static void deleteAllAccounts(SQLiteDatabase db)
	{
		db.delete("Account", null, null);
	}

	public static void deleteAllAddresses(SQLiteDatabase db)
	{
		db.delete("Address", null, null);
	}

	/**
	 * A null account deletes nothing, so there is no accidental whole-table delete.
	 */
	public static void deleteAddressesForAccount(SQLiteDatabase db, Account account)
	{
		if (account == null) return;
		db.delete("Address",
			"AccountId = ?",
			new String[]{ account.getAccountId() });
	}

	public static void deleteAllMedications(SQLiteDatabase db)
	{
		db.delete("Medication", null, null);
	}

	public static void deleteMedicationsForAccount(SQLiteDatabase db, Account account)
	{
		if (account == null) return;
		db.delete("Medication",
			"AccountId = ?",
			new String[]{ account.getAccountId() });
	}

	public static void deleteAllProfiles(SQLiteDatabase db)
	{
		db.delete("Profile", null, null);
	}

	public static void deleteProfilesForAccount(SQLiteDatabase db, Account account)
	{
		if (account == null) return;
		db.delete("Profile",
			"AccountId = ?",
			new String[]{ account.getAccountId() });
	}

	public static void deleteMedication(SQLiteDatabase db, String medicationId)
	{
		if (TextUtils.isEmpty(medicationId)) return;
		db.delete("Medication",
			"MedicationId = ?",
			new String[]{ medicationId });
	}

	/**
	 * Returns true only when exactly one Profile row was removed. The inbox user for the id is
	 * deleted even when no profile matched. A SQLException is swallowed and gives false.
	 */
	public static boolean deleteProfile(SQLiteDatabase db, String profileId)
	{
		if (TextUtils.isEmpty(profileId)) return false;
		boolean result = false;
		try {
			int count = db.delete("Profile",
				"ProfileId = ?",
				new String[]{ profileId });
			MessagingDb.deleteInboxUser(db,profileId);
			result = (count == 1);
		} catch (SQLException ex) {
		}
		return result;
	}

	// </editor-fold>

	// <editor-fold desc="Query by Cursor">

	public static Account queryAccount(SQLiteDatabase db)
	{
		Account account = null;
		Cursor cursor = null;
		try {
			// There is no ORDER BY and only the first row is read. An empty table gives null.
			cursor = db.rawQuery("SELECT * FROM Account",null);
			if (cursor.moveToNext()) {
				account = new Account(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return account;
	}

	public static ArrayList<Address> queryAddresses(SQLiteDatabase db, Account account)
	{
		// A null account or empty id returns null. A valid account with no rows returns an empty
		// list, so callers can tell the two cases apart.
		if (account == null) return null;
		final String accountId = account.getAccountId();
		if (TextUtils.isEmpty(accountId)) return null;

		ArrayList<Address> addresses = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = db.query("Address",
				null,
				"AccountId = ?",
				new String[]{ accountId },
				null,null,null);
			while (cursor.moveToNext()) {
				Address address = new Address(cursor);
				addresses.add(address);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return addresses;
	}

	public static HashMap<String, ArrayList<Medication>> queryMedicationsByProfile(SQLiteDatabase db, Account account)
	{
		if (account == null) return null;
		final String accountId = account.getAccountId();
		if (TextUtils.isEmpty(accountId)) return null;

		// Rows come newest refill first, so each profile's list keeps that order. For example,
		// A(p1, 300), B(p2, 200) and C(p1, 100) give {p1: [A, C], p2: [B]}. Rows with an empty
		// ProfileId are skipped.
		HashMap<String,ArrayList<Medication>> result =
			new HashMap<String,ArrayList<Medication>>();
		Cursor cursor = null;
		try {
			cursor = db.query("Medication",
				null,
				"AccountId = ?",
				new String[]{ accountId },
				null,null,"LastRefilledMillis DESC");
			while (cursor.moveToNext()) {
				Medication Medication = readMedication(db, cursor);
				String profileId = Medication.getProfileId();
				if (TextUtils.isEmpty(profileId)) continue;

				ArrayList<Medication> meds = result.get(profileId);
				if (meds == null) {
					meds = new ArrayList<Medication>();
				}
				meds.add(Medication);
				result.put(profileId,meds);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public static PatientProfile queryProfile(SQLiteDatabase db, String profileId, boolean includeLocation)
	{
		if (TextUtils.isEmpty(profileId)) return null;

		PatientProfile patientProfile = null;
		Cursor cursor = null;
		try {
			cursor = db.query("Profile",
				null,
				"ProfileId = ?",
				new String[]{ profileId },
				null,null,null);
			if (cursor.moveToNext()) {
				// includeLocation picks readProfile, which adds a PharmacyDb location lookup.
				// Medication reads pass false to skip that lookup.
				patientProfile = (includeLocation)
					? readProfile(db, cursor)
					: new PatientProfile(cursor);
				patientProfile = attachProfileInfo(db,patientProfile);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return patientProfile;
	}

	public static ArrayList<PatientProfile> queryProfiles(SQLiteDatabase db, Account account)
	{
		if (account == null) return null;
		final String accountId = account.getAccountId();
		if (TextUtils.isEmpty(accountId)) return null;

		ArrayList<PatientProfile> profiles = new ArrayList<PatientProfile>();
		Cursor cursor = null;
		try {
			cursor = db.query("Profile",
				null,
				"AccountId = ?",
				new String[]{ accountId },
				null,null,null);
			while (cursor.moveToNext()) {
				PatientProfile patientProfile = readProfile(db, cursor);
				patientProfile = attachProfileInfo(db,patientProfile);
				// attachProfileInfo returns null for a row with an empty ProfileId, so such rows
				// are left out of the list.
				if (patientProfile == null) continue;
				profiles.add(patientProfile);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return profiles;
	}

	// </editor-fold>

	// <editor-fold desc="Save">

	public static void saveAccount(SQLiteDatabase db, Account account)
	{
		if (account == null) return;
		// Deletes every row whose AccountId differs from this account's before upserting it, so a
		// new sign-in replaces the previous account row.
		db.delete("Account",
			"NOT AccountId = ?",
			new String[]{ account.getAccountId() });
		DbUpdater.insertOrUpdate(db, "Account",
			account.toContentValues(),
			"AccountId = ?",
			new String[]{ account.getAccountId() });
	}

	public static void saveAddress(SQLiteDatabase db, Address address)
	{
		if (address == null) return;
		DbUpdater.insertOrUpdate(db, "Address",
			address.toContentValues(),
			"AddressId = ?",
			new String[]{ address.getAddressId() });
	}

	public static void saveMedication(SQLiteDatabase db, Medication medication)
	{
		if (medication == null) return;
		DbUpdater.insertOrUpdate(db, "Medication",
			medication.toContentValues(),
			"MedicationId = ?",
			new String[]{ medication.getMedicationId() });
	}

	public static void saveProfile(SQLiteDatabase db, PatientProfile profile)
	{
		if (profile == null) return;
		DbUpdater.insertOrUpdate(db, "Profile",
			profile.toContentValues(),
			"ProfileId = ?",
			new String[]{ profile.getProfileId() });
	}

	// </editor-fold>

	// <editor-fold desc="Privates">

	private static Medication readMedication(SQLiteDatabase db, Cursor cursor)
	{
		Medication medication = new Medication(cursor);
		// Runs a nested query while the outer Medication cursor is still open. A medication
		// without a matching profile gets null.
		medication.setProfile(queryProfile(db,medication.getProfileId(),false));
		return medication;
	}

	private static PatientProfile readProfile(SQLiteDatabase db, Cursor cursor)
	{
		PatientProfile profile = new PatientProfile(cursor);
		profile.setLocation(PharmacyDb.getLocation(db,
			profile.getDefaultLocationId(),
			false));
		return profile;
	}

	/**
	 * Returns null for a null profile or an empty profile id, and callers treat null as "skip".
	 * Otherwise it attaches the MessagingDb inbox user and returns the same instance.
	 */
	private static PatientProfile attachProfileInfo(SQLiteDatabase db, PatientProfile profile)
	{
		if (profile == null) return null;

		String profileId = profile.getProfileId();
		if (TextUtils.isEmpty(profileId)) return null;

		profile.setInboxUser(MessagingDb.getInboxUser(db,profileId));
		return profile;
	}

	// </editor-fold>
}
