package com.teltarel.rxpharmacy.data;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call-to-action message that opens a survey. The survey is the same for every profile.
 */
public class SurveyNavTo extends ActionBanner {
    private final ContentNavTo contentNavTo;

    public SurveyNavTo(JSONObject json, String profileId) throws JSONException {
        super(json);
        // json must hold a nav_to object; otherwise getJSONObject throws JSONException and
        // construction fails.
        this.contentNavTo = new ContentNavTo(json.getJSONObject("nav_to"));
    }

    @Override
    public void performAction(Activity context) {
        // Passes no profile.
        contentNavTo.navigate(context, null);
    }
}
