/*
 * Checks that saving a pharmacy again under the same id merges into the stored row. The new name
 * replaces the old one, while the terms flag set by the first save survives a second save that
 * never set it.
 */
package com.teltarel.rxpharmacy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.teltarel.rxpharmacy.data.PharmacyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PharmacyDbTest {

    @Test
    public void savingAPartialPharmacyUpdatesItsFieldsAndKeepsTheAcceptedTerms() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        PharmacyInfo accepted = new PharmacyInfo("pharmacy-1");
        accepted.setName("Old Name");
        accepted.setTermsAccepted(true);
        PharmacyDb.savePharmacy(context, db, accepted);

        PharmacyInfo fetched = new PharmacyInfo("pharmacy-1");
        fetched.setName("New Name");
        // This second object never calls setTermsAccepted, so it acts as a partial update.
        PharmacyDb.savePharmacy(context, db, fetched);

        PharmacyInfo stored = PharmacyDb.getPharmacy(db);
        assertEquals("New Name", stored.getName());
        assertTrue(stored.isTermsAccepted());
    }
}
