/*
 * Holds one content article's identity, text, links, type and creation time, converts it to and
 * from a database row, and formats the creation date and type for display. The Cursor constructor
 * reads the same columns that toContentValues writes. type drives getTypeLabel and createdMillis
 * drives getCreatedDateText.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.db.DbValueHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Article {
    private String articleId;
    private String title;
    private String subtitle;
    private String articleUrlPath;
    private String thumbIconUrl;
    private String categoryId;
    private String type;
    /**
     * Epoch milliseconds; zero or less is treated as unknown and shown as an empty date.
     */
    private long createdMillis;

    public Article(String articleId) {
        this.articleId = articleId;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getArticleUrlPath() {
        return articleUrlPath;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getThumbIconUrl() {
        return thumbIconUrl;
    }

    public String getCreatedDateText() {
        if (createdMillis <= 0) {
            return "";
        }
        // A fixed zone and the US locale make the shown date independent of the device's settings,
        // so an article created near midnight shows the same day on every device.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"), Locale.US);
        calendar.setTimeInMillis(createdMillis);
        // The pattern gives an abbreviated month, a two-digit day and a four-digit year.
        return DateFormat.format("MMM dd, yyyy", calendar).toString();
    }

    public String getTitle() {
        return title;
    }

    public void setArticleUrlPath(String articleUrlPath) {
        this.articleUrlPath = articleUrlPath;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setThumbIconUrl(String thumbIconUrl) {
        this.thumbIconUrl = thumbIconUrl;
    }

    public String getTypeLabel(Context context) {
        // Without a context or a type there is nothing to look up, so an empty label is returned.
        if (context == null || TextUtils.isEmpty(type)) {
            return "";
        }
        Resources resources = context.getResources();
        // Only the news_story type has a label; any other value yields an empty string.
        switch (type) {
            case "news_story": return resources.getString(R.string.news_type);
            default: return "";
        }
    }

    /**
     * Title, subtitle and URL path are put directly, null included, while thumbnail URL and type
     * go through DbValueHelper.putNonEmptyString.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("ArticleId", articleId);
        values.put("CategoryId", categoryId);
        values.put("Title", title);
        values.put("Subtitle", subtitle);
        values.put("ArticleUrlPath", articleUrlPath);
        DbValueHelper.putNonEmptyString(values, "ThumbIconUrl", thumbIconUrl);
        DbValueHelper.putNonEmptyString(values, "Type", type);
        values.put("CreatedMillis", createdMillis);
        return values;
    }

    public Article(Cursor cursor) {
        articleId = DbValueHelper.getString(cursor, "ArticleId");
        categoryId = DbValueHelper.getString(cursor, "CategoryId");
        title = DbValueHelper.getString(cursor, "Title");
        subtitle = DbValueHelper.getString(cursor, "Subtitle");
        articleUrlPath = DbValueHelper.getString(cursor, "ArticleUrlPath");
        thumbIconUrl = DbValueHelper.getString(cursor, "ThumbIconUrl");
        type = DbValueHelper.getString(cursor, "Type");
        createdMillis = DbValueHelper.getLong(cursor, "CreatedMillis");
    }
}
