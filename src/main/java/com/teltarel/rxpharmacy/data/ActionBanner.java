/*
 * Base for a banner built from JSON, with a required action title and action text plus optional
 * body text and image URL. Subclasses decide what performAction does with the hosting Activity.
 */
package com.teltarel.rxpharmacy.data;

import android.app.Activity;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionBanner {
    private String text;
    private String actionTitle;
    private String actionText;
    private String actionImageUrl;

    /**
     * Lets subclasses build a banner without JSON, leaving every field null.
     */
    protected ActionBanner() {

    }

    public String getActionImageUrl() {
        return actionImageUrl;
    }

    public String getActionText() {
        return actionText;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public String getText() {
        return text;
    }

    public ActionBanner(JSONObject json) throws JSONException {
        text = JsonUtils.getStringOrDefault(json, "text", null);
        actionTitle = JsonUtils.getRequiredString(json, "action_title");
        actionText = JsonUtils.getRequiredString(json, "action_text");
        actionImageUrl = JsonUtils.getStringOrDefault(json, "action_public_image_url", null);

        // Presence alone is not enough: a title or text that is present but empty still fails the
        // parse with JSONException.
        if (TextUtils.isEmpty(actionTitle) || TextUtils.isEmpty(actionText)) {
            throw new JSONException("Title and subtitle cannot be empty");
        }
    }

    public abstract void performAction(Activity context);
}
