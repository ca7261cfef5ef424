/*
 * Holds a category id and display name, and maps them to and from a database row using the same
 * two column names in toContentValues and the Cursor constructor.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.DbValueHelper;

public class Category {
    private String categoryId;
    private String name;

    public Category(String categoryId, String name) {
        this.categoryId = categoryId;
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("CategoryId", categoryId);
        values.put("Name", name);
        return values;
    }

    /**
     * Expects the cursor to be already positioned on the row to read.
     */
    public Category(Cursor cursor) {
        this.categoryId = DbValueHelper.getString(cursor, "CategoryId");
        this.name = DbValueHelper.getString(cursor, "Name");
    }
}
