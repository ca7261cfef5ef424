/*
 * Round-trips an Address through an in-memory SQLite table, writing it with toContentValues and
 * reading it back with the cursor constructor.
 */
package com.teltarel.rxpharmacy.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void storedAddressReadsBackTrimmedAndFormatted() {
        // A null path gives an in-memory database, so the table is created by hand with the
        // columns the address writes.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Address (AccountId TEXT, AddressId TEXT, AddressName TEXT,"
                + " AddressLine1 TEXT, AddressLine2 TEXT, City TEXT, State TEXT, ZipCode TEXT)");
        Address address = new Address("account-1");
        address.setAddressId("a1");
        address.setAddressName("Home");
        address.setAddressLine1("1 Main St");
        address.setAddressLine2("");
        address.setCity(" Austin ");
        address.setState("TX ");
        address.setZipCode(" 78701");
        db.insert("Address", null, address.toContentValues());

        Cursor cursor = db.rawQuery("SELECT * FROM Address", null);
        cursor.moveToFirst();
        Address stored = new Address(cursor);
        cursor.close();

        // An empty line two is read back as null.
        assertEquals(null, stored.getAddressLine2());
        // The formatted text is the name, then a tab-indented line one, then a tab-indented city,
        // state and zip line with the padding trimmed and the empty line two left out.
        assertEquals("Home\n\t1 Main St\n\tAustin, TX 78701", stored.getFormattedAddress());
    }
}
