/*
 * Fetches the news story list for one category, or for all categories when none is set, and writes
 * each usable article to the local database. getUrl builds the endpoint. parseResponse first
 * clears old articles, then walks the data array and stores each item that has a supported type,
 * every required field and a parsable creation time. A bad item is logged and skipped on its own,
 * but a response without a data array fails the whole parse. After the loop ends, the news feed
 * loader is told to reload.
 */
package com.teltarel.rxpharmacy.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Article;
import com.teltarel.rxpharmacy.data.Category;
import com.teltarel.rxpharmacy.db.ReminderNewsDb;
import com.teltarel.rxpharmacy.db.RxDatabaseHelper;
import com.teltarel.rxpharmacy.db.loader.NewsFeedLoader;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the latest news articles that are to be displayed on the app's news feed.
 */
public class NewsArticleRequest extends BaseJsonRequest<Void> {

    /**
     * The only article type that is stored.
     */
    private static class ArticleType {

        /**
         * The type filter in isSupportedType and the last URL segment both use this value, so the
         * server is asked only for the one type that is kept.
         */
        public static final String NEWS_STORY = "news_story";
    }

    private Category category;

    public NewsArticleRequest(Context context, Category category,
            ResponseListener<Void> listener) {
        // GET with no body; the null URL passed here is replaced by the one getUrl builds.
        super(context, Request.Method.GET, null, listener);
        this.category = category;
    }

    private boolean isSupportedType(String type) {
        // Guards the switch below, which would throw on a null string.
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        switch (type) {
            case ArticleType.NEWS_STORY:
                return true;
            default:
                return false;
        }
    }

    private Long parseArticleTime(String articleId, String createdString) {
        // Only the id is checked here; a created string that fails to parse gives null and a
        // logged error.
        if (TextUtils.isEmpty(articleId)) {
            return null;
        }

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, MM/dd/yyyy - HH:mm", Locale.US);
            // Times look like a weekday abbreviation, then month/day/year, a dash and a 24-hour
            // time. They are read in US Central time, so the zone applies daylight saving shifts.
            formatter.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
            Date date = formatter.parse(createdString);
            return date.getTime();
        } catch (ParseException e) {
            RemoteLogger.getInstance().logError(
                    "NewsArticleRequest",
                    "Unable to parse article time for : " + articleId + " time: " + createdString);
        }

        return null;
    }

    @Override
    protected Void parseResponse(String response) throws JSONException {
        JSONObject dataJson = new JSONObject(response);
        JSONArray articleItems = dataJson.getJSONArray("data");
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // Runs before any insert, so the articles saved below are not caught by this cleanup.
        ReminderNewsDb.deleteOldNewsArticles(db);

        String categoryId = category != null ? category.getCategoryId() : null;
        for (int i = 0; i < articleItems.length(); i++) {
            JSONObject articleJson;
            // Declared outside the try so the catch can log which article failed; it stays null if
            // the uuid itself is missing.
            String articleId = null;
            try {
                articleJson = articleItems.getJSONObject(i);
                articleId = articleJson.getString("uuid");
                String articleType = JsonUtils.getRequiredString(articleJson, "type");
                if (!isSupportedType(articleType)) {
                    RemoteLogger.getInstance().logVerbose(
                            "NewsArticleRequest",
                            "Article type not supported: " + articleId +
                                    " type: " + articleType);
                    continue;
                }

                Article article = new Article(articleId);
                article.setCategoryId(categoryId);
                article.setTitle(JsonUtils.getRequiredString(articleJson, "title"));
                article.setSubtitle(JsonUtils.getRequiredString(articleJson,
                        "field_sub_title"));
                article.setArticleUrlPath(JsonUtils.getRequiredString(articleJson,
                        "url"));
                article.setThumbIconUrl(JsonUtils.getRequiredString(articleJson,
                        "field_photo"));
                article.setType(articleType);

                // Articles without a parsable creation time are not stored.
                String createdString = JsonUtils.getRequiredString(articleJson,
                        "created");
                Long createdMillis = parseArticleTime(articleId, createdString);
                if (createdMillis != null) {
                    article.setCreatedMillis(createdMillis);
                    ReminderNewsDb.saveNewsArticle(db, article);
                }
            } catch (JSONException e) {
                RemoteLogger.getInstance().logVerbose(
                        "NewsArticleRequest",
                        "Skipped article: " + articleId + " msg: " + e.getMessage());
                // Skipping article if required attributes are missing.
            }
        }

        NewsFeedLoader.notifyNewsFeedChanged(context);

        return null;
    }

    @Override
    public String getUrl() {
        String categoryId = category != null ? category.getCategoryId() : null;
        if (TextUtils.isEmpty(categoryId)) {
            categoryId = "all";
        }
        String mainUrl = context.getString(R.string.rx_news_url);
        Uri.Builder builder = Uri.parse(mainUrl).buildUpon();
        // The resulting path is <rx_news_url>/frag/mobile-list/<categoryId or all>/news_story, and
        // appendPath encodes each segment.
        builder.appendPath("frag").
                appendPath("mobile-list").
                appendPath(categoryId).
                appendPath(ArticleType.NEWS_STORY);
        return builder.build().toString();
    }

    @Override
    protected boolean shouldCacheResponse() {
        return true;
    }
}
