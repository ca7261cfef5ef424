package com.teltarel.rxpharmacy.data;

import android.app.Activity;

/**
 * A nav-to action for a screen this app does not have; the message shows its backup text.
 */
public class UnsupportedPromptBanner extends ActionBanner {

    /**
     * Left empty: the target screen does not exist here, so nothing opens.
     */
    @Override
    public void performAction(Activity context) {

    }
}
