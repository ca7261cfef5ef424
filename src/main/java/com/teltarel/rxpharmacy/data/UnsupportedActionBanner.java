package com.teltarel.rxpharmacy.data;

import android.app.Activity;

/**
 * A call-to-action whose action type this app does not know; the message shows its backup text.
 */
public class UnsupportedActionBanner extends ActionBanner {

    /**
     * Left empty: there is no known action to run, so tapping does nothing.
     */
    @Override
    public void performAction(Activity context) {

    }
}
