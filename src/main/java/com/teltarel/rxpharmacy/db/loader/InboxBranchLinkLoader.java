/*
 * Loads the inbox branch link from MessagingDb, tied to a profile only when the stored account has
 * exactly one profile. No method in this class posts to INBOX_BRANCH_LINK_URI; reloads come from
 * ContentUriLoader's start logic or from a notification sent elsewhere.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.BranchLink;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.MessagingDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.RxQueries;

import java.util.ArrayList;

public class InboxBranchLinkLoader extends ContentUriLoader<BranchLink> {

	private static final Uri INBOX_BRANCH_LINK_URI =
			Uri.parse("content://com.teltarel.medicap.loader/inbox_branch_link");

	public InboxBranchLinkLoader(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return INBOX_BRANCH_LINK_URI;
	}

	@Override
	public BranchLink loadInBackground() {

		Context context = getContext().getApplicationContext();
		RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Get the profile id, if there's only one
		String profileId = null;
		Account account = RxQueries.queryAccount(db);
		ArrayList<PatientProfile> profiles = RxQueries.queryProfiles(db, account);
		// With zero profiles, or two or more, profileId stays null; an account with two profiles
		// gets the same null-profile lookup as one with none.
		if (!CollectionUtils.isEmpty(profiles)
				&& profiles.size() == 1) {
			profileId = profiles.get(0).getProfileId();
		}

		return MessagingDb.getBranchLink(db, profileId);
	}
}
