/*
 * Downloads the list of news categories with a GET and replaces every stored news category with
 * what the response holds. parseResponse reads the "terms" array, clears the category table, saves
 * each term that parses and then notifies the news feed loader so its views reload.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.data.Category;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCategoryRequest extends BaseJsonRequest<Void> {

    public NewsCategoryRequest(Context context, ResponseListener<Void> adapter) {
        super(context, Method.GET, Uri.parse(context.getString(R.string.rx_news_url))
                .buildUpon()
                .appendPath("frag")
                .appendPath("feed")
                .appendPath("taxonomy")
                .appendPath("list")
                .build().toString(), adapter);
    }

    @Override
    protected Void parseResponse(String responseString) throws JSONException {
        JSONObject responseObject = new JSONObject(responseString);
        // Read before the delete below, so a response without a "terms" array throws out of
        // parseResponse and leaves the stored categories untouched.
        JSONArray terms = responseObject.getJSONArray("terms");

        // Do full sync of NewsCategory table
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        ReminderNewsDb.deleteNewsCategories(db);
        for(int i = 0; i < terms.length(); ++i) {
            // Declared outside the try so the log line can name the term; it is still null when
            // the failure happens before the uuid is read, as with an element lacking a "term"
            // object.
            String id = null;
            try {
                JSONObject trmObject = terms.getJSONObject(i);
                trmObject = trmObject.getJSONObject("term");
                id = trmObject.getString("uuid");
                String name = JsonUtils.getRequiredString(trmObject, "name");
                Category category = new Category(id, name);
                ReminderNewsDb.saveNewsCategory(db, category);
            } catch (JSONException e) {
                RemoteLogger.getInstance().logVerbose("NewsCategoryRequest", "Skipped category: " + id + " msg: " + e.getMessage());
            }
        }
        
        NewsFeedLoader.notifyNewsFeedChanged(context);
        return null;
    }

    @Override
    protected boolean shouldCacheResponse() {
        return true;
    }
}
