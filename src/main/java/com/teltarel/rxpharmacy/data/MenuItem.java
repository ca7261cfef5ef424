/*
 * Maps an integer menu type to Android resource ids for a title string, a description string, an
 * icon and an active icon. Each getter runs a switch on the type the first time it is called and
 * caches the result in its own field, so later calls skip the switch. A type with no case in a
 * switch gets 0, which callers must read as "no resource". The icon and active-icon switches give
 * the same drawable for every type they list, but each keeps its own cache.
 */
package com.teltarel.rxpharmacy.data;

import com.teltarel.medicap.R;

public class MenuItem {

    /**
     * Type codes used by the switches run from 0 to 11; only 1, 2 and 4 have a description.
     */
    private int type;
    public MenuItem(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * 0 means "not resolved yet", since resource ids are positive. A type with no mapping keeps 0,
     * so its switch runs again on every call and still returns 0.
     */
    private int cachedTitleRes = 0;
    private int cachedDescriptionRes = 0;
    private int cachedIconRes = 0;
    private int cachedActiveIconRes = 0;

    /**
     * Only types 1, 2 and 4 map to a description string; all other types return 0.
     */
    public int getDescriptionRes() {
        if (cachedDescriptionRes > 0) {
            return cachedDescriptionRes;
        }

        switch (type) {
            case 1:
                cachedDescriptionRes = R.string.refills_description;
                break;

            case 2:
                cachedDescriptionRes = R.string.reminders_description;
                break;

            case 4:
                cachedDescriptionRes = R.string.locations_description;
                break;
        }

        return cachedDescriptionRes;
    }

    /**
     * Covers every type from 0 to 11; any other value returns 0.
     */
    public int getTitleRes() {
        if (cachedTitleRes > 0) {
            return cachedTitleRes;
        }
        switch (type) {
            case 0:
                cachedTitleRes = R.string.my_pharmacy_title;
                break;

            case 1:
                cachedTitleRes = R.string.refills_title;
                break;

            case 10:
                cachedTitleRes = R.string.order_history_title;
                break;

            case 2:
                cachedTitleRes = R.string.reminders_title;
                break;

            case 5:
                cachedTitleRes = R.string.coupons_title;
                break;

            case 4:
                cachedTitleRes = R.string.locations_title;
                break;

            case 3:
                cachedTitleRes = R.string.health_news_title;
                break;

            case 6:
                cachedTitleRes = R.string.profiles_title;
                break;

            case 7:
                cachedTitleRes = R.string.medications_title;
                break;

            case 9:
                cachedTitleRes = R.string.settings_title;
                break;

            case 11:
                cachedTitleRes = R.string.inbox_title;
                break;

            case 8:
                cachedTitleRes = R.string.find_medications_title;
                break;
        }
        return cachedTitleRes;
    }

    /**
     * Covers every type from 0 to 11 with a black vector drawable; any other value returns 0.
     */
    public int getIconRes() {
        if (cachedIconRes > 0) {
            return cachedIconRes;
        }

        switch (type) {
            case 0:
                cachedIconRes = R.drawable.vector_icon_my_pharmacy_black;
                break;

            case 1:
                cachedIconRes = R.drawable.vector_icon_refills_black;
                break;

            case 2:
                cachedIconRes = R.drawable.vector_icon_clock_black;
                break;

            case 5:
                cachedIconRes = R.drawable.vector_icon_coupon_black;
                break;

            case 8:
                cachedIconRes = R.drawable.vector_icon_search_black;
                break;

            case 4:
                cachedIconRes = R.drawable.vector_icon_store_black;
                break;

            case 3:
                cachedIconRes = R.drawable.vector_icon_news_black;
                break;

            case 6:
                cachedIconRes = R.drawable.vector_icon_group_black;
                break;

            case 7:
                cachedIconRes = R.drawable.vector_icon_pills_black;
                break;

            case 10:
                cachedIconRes = R.drawable.vector_icon_list_black;
                break;

            case 9:
                cachedIconRes = R.drawable.vector_icon_settings_black;
                break;

            case 11:
                cachedIconRes = R.drawable.vector_icon_inbox_black;
                break;
        }
        return cachedIconRes;
    }

    /**
     * Same type-to-drawable mapping as getIconRes, cached in cachedActiveIconRes so the two
     * getters resolve separately.
     */
    public int getActiveIconRes() {
        if (cachedActiveIconRes > 0) {
            return cachedActiveIconRes;
        }

        switch (type) {
            case 0:
                cachedActiveIconRes = R.drawable.vector_icon_my_pharmacy_black;
                break;

            case 1:
                cachedActiveIconRes = R.drawable.vector_icon_refills_black;
                break;

            case 2:
                cachedActiveIconRes = R.drawable.vector_icon_clock_black;
                break;

            case 5:
                cachedActiveIconRes = R.drawable.vector_icon_coupon_black;
                break;

            case 8:
                cachedActiveIconRes = R.drawable.vector_icon_search_black;
                break;

            case 4:
                cachedActiveIconRes = R.drawable.vector_icon_store_black;
                break;

            case 3:
                cachedActiveIconRes = R.drawable.vector_icon_news_black;
                break;

            case 6:
                cachedActiveIconRes = R.drawable.vector_icon_group_black;
                break;

            case 7:
                cachedActiveIconRes = R.drawable.vector_icon_pills_black;
                break;

            case 10:
                cachedActiveIconRes = R.drawable.vector_icon_list_black;
                break;

            case 9:
                cachedActiveIconRes = R.drawable.vector_icon_settings_black;
                break;

            case 11:
                cachedActiveIconRes = R.drawable.vector_icon_inbox_black;
                break;
        }
        return cachedActiveIconRes;
    }
}
