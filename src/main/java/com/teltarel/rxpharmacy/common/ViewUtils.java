/*
 * Gives a view the current theme's selectable item background as its touch feedback drawable.
 */
package com.teltarel.rxpharmacy.common;

import android.util.TypedValue;
import android.view.View;

public class ViewUtils {

    private ViewUtils() {}

    /**
     * Gives a clickable row the standard touch feedback.
     */
    public static void applySelectableBackground(View view) {
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId names the drawable. If the attribute is
        // missing, resourceId stays 0 and the background is cleared.
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }
}
