package com.teltarel.rxpharmacy.landing;

/**
 * Implemented by the landing screen; its tab fragments call it once their data is shown.
 */
public interface LandingListener {
    /**
     * Hides the startup spinner and shows the tabs.
     */
    void showContent();
}
