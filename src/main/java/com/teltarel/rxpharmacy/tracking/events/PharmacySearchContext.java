/*
 * Carries the text a user searched for when finding a pharmacy. The setter stores the raw text,
 * and addProperties reads it through getSearchText, which maps an empty query to null.
 */
package com.teltarel.rxpharmacy.tracking.events;

import android.text.TextUtils;

import java.util.HashMap;

public class PharmacySearchContext extends SelfDescribingContext {

    private String searchText = null;

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> schemaContent) {
        schemaContent.put("searchText", getSearchText());

        return schemaContent;
    }

    public String getSearchText() {
        return TextUtils.isEmpty(searchText) ? null : searchText;
    }

    /**
     * The text is not trimmed, so " " (one space) is not empty and is sent as is.
     */
    public PharmacySearchContext setSearchText(String text) {
        searchText = text;
        return PharmacySearchContext.this;
    }

    @Override
    protected String getSchemaName() {
        return "find_a_pharmacy";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-0";
    }
}
