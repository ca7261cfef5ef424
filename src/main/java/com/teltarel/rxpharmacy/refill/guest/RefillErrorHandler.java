package com.teltarel.rxpharmacy.refill.guest;

/**
 * Implemented by the activity hosting the guest refill pages, which shows their error messages.
 */
public interface RefillErrorHandler {
    /**
     * Takes a string resource id, as the pages pass R.string values.
     */
    void showErrorMessage(int stringResId);
}
