/*
 * Gives each tracked page and event its text form from the enum constant's own name, so renaming a
 * constant changes what is sent. PageName computes its screen name once, in its constructor, after
 * dropping the PAGE_ prefix. The three LabeledActionEvent enums compute action and label on each
 * call, and they differ only in their fixed category. toTitle does the conversion for all of them,
 * e.g. LOG_IN gives the action "Log In" and the label "log_in".
 */
package com.teltarel.rxpharmacy.tracking;

import java.util.Locale;

/**
 * Names of the tracked pages and events. Screen names, actions and labels are derived from the
 * constant names, e.g. PAGE_ADD_ADDRESS is the screen "Add Address".
 */
public final class TrackingEvents
{
    /**
     * Holds only nested types and a helper, so it is never instantiated.
     */
    private TrackingEvents()
    {
    }

    /**
     * An event sent as a Snowplow structured event.
     */
    public interface LabeledActionEvent
    {
        String getCategory();

        String getAction();

        String getLabel();
    }

    public enum PageName
    {
        PAGE_ABOUT, PAGE_ACCOUNT_DETAILS, PAGE_ACCOUNT_DETAILS_HIPAA,
        PAGE_ACCOUNT_DETAILS_HIPAA_REJECTED, PAGE_ADDRESSES, PAGE_ADD_ADDRESS,
        PAGE_ADD_MEDICATIONS, PAGE_ADD_PROFILE, PAGE_CREATE_CONVERSATION, PAGE_CREDITS,
        PAGE_EDIT_ADDRESS, PAGE_EDIT_MEDICATIONS, PAGE_EDIT_PROFILE,
        PAGE_EMAIL_REGISTRATION_VERIFY_EMAIL, PAGE_FAQ, PAGE_FAQ_ADD_MEDICATIONS,
        PAGE_FAQ_ADD_PROFILES, PAGE_FAQ_DELETE_MEDICATIONS, PAGE_FAQ_DELETE_PROFILES,
        PAGE_FAQ_RESET_PASSWORD, PAGE_FAQ_SETUP_ACCOUNT, PAGE_GUEST_REFILL_RESULTS,
        PAGE_GUEST_TAB_DELIVERY, PAGE_GUEST_TAB_MEDICATION, PAGE_GUEST_TAB_PROFILE,
        PAGE_GUEST_TAB_REVIEW, PAGE_INBOX_ATTACHMENT_SEND_PREVIEW, PAGE_INBOX_ATTACHMENT_VIEWER,
        PAGE_INBOX_PROFILE_LIST, PAGE_INBOX_PROFILE_PHONE_CODE, PAGE_INBOX_PROFILE_PHONE_NUMBER,
        PAGE_MEDICATIONS, PAGE_MESSAGE_LIST, PAGE_MY_PHARMACY, PAGE_MY_PHARMACY_TERMS_OF_SERVICE,
        PAGE_NEWS_ARTICLE, PAGE_NEWS_CATEGORIES, PAGE_NEWS_FEED, PAGE_ORDER_HISTORY_DETAILS,
        PAGE_ORDER_HISTORY_LIST, PAGE_PHONE_REGISTRATION_ADD_EMAIL,
        PAGE_PHONE_REGISTRATION_CREATE_PASSWORD, PAGE_PHONE_REGISTRATION_ENTER_PASSWORD,
        PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER,
        PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE, PAGE_PHONE_REGISTRATION_HIPAA,
        PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE, PAGE_PHONE_REGISTRATION_TERMS_OF_SERVICE,
        PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD, PAGE_PROFILES, PAGE_REFILL_LANDING,
        PAGE_REGISTERED_REFILL, PAGE_REGISTERED_REFILL_RESULTS, PAGE_SEARCH, PAGE_SETTINGS,
        PAGE_SETTINGS_HIPAA, PAGE_SETTINGS_TERMS_OF_SERVICE;

        /**
         * Fixed when the constant is built. Acronyms lose their capitals: PAGE_FAQ_RESET_PASSWORD
         * becomes "Faq Reset Password" and PAGE_ACCOUNT_DETAILS_HIPAA becomes "Account Details
         * Hipaa".
         */
        public final String screenName;

        PageName()
        {
            // Drops the first five characters; every constant here starts with PAGE_, and a new
            // one must too or its screen name loses part of its real name.
            screenName = toTitle(name().substring("PAGE_".length()));
        }
    }

    public enum TrackingEvent implements LabeledActionEvent
    {
        ACCEPT_HIPAA, ADD_ADDRESS, ADD_EMAIL, ADD_MEDICATION, ADD_PROFILE, CREATE_CONVERSATION,
        CREATE_PASSWORD, DELETE_MEDICATION, DELETE_PROFILE, EDIT_PROFILE, GUEST_REFILL,
        GUEST_REFILL_CONFIRMATION, LOG_IN, REFILL, REQUEST_PASSWORD_RESET,
        RESEND_PASSWORD_RESET_CODE, RESEND_PHONE_CODE, RESEND_VERIFICATION, SEARCH_LOCATIONS,
        SEND_ATTACHMENT, SEND_MESSAGE, SEND_PHONE_CODE, SUBMIT_PHONE_NUMBER, UPDATE_ADDRESS,
        UPDATE_MEDICATION, UPDATE_PASSWORD, UPDATE_PROFILE_PHONE, VERIFY_EMAIL,
        VERIFY_PASSWORD_RESET_CODE, VERIFY_PHONE, VERIFY_PHONE_CODE;

        public String getCategory()
        {
            // Tracking events share the category "Action". For example, VERIFY_PHONE_CODE gives
            // the action "Verify Phone Code" and the label "verify_phone_code".
            return "Action";
        }

        public String getAction()
        {
            return toTitle(name());
        }

        public String getLabel()
        {
            // Locale.US keeps the label independent of the device language; under a Turkish
            // default locale, for example, "I" would lowercase to a dotless i.
            return name().toLowerCase(Locale.US);
        }
    }

    public enum ConversationAction implements LabeledActionEvent
    {
        APP_LAUNCH, BRANCH_CONTEXT, DELETE_REMINDER, NOTIFICATION_SHOWN, OPEN_WEB_URL,
        PHARMACY_LINK, PHARMACY_VIEW, REVIEW_SHOWN, SELECT_PHARMACY, VIEW;

        public String getCategory()
        {
            // For example, APP_LAUNCH is sent with category "Conversation", action "App Launch"
            // and label "app_launch".
            return "Conversation";
        }

        public String getAction()
        {
            return toTitle(name());
        }

        public String getLabel()
        {
            return name().toLowerCase(Locale.US);
        }
    }

    public enum ActionName implements LabeledActionEvent
    {
        ADD_IMAGE, CANCEL_ATTACHMENT, CHOOSE_PHOTO, CREATE_CONVERSATION_SEND, FEEDBACK_DISLIKED,
        FEEDBACK_LIKED, HIPAA_ACCEPT, HIPAA_CANCEL, HIPAA_POLICY_ACCEPTED, HIPAA_POLICY_REJECTED,
        NEWS_ARTICLE_SELECTED, NOTIFICATION_OPENED, PHONE_CODE_NEXT, PHONE_CODE_RESEND,
        PHONE_NUMBER_NEXT, REVIEW_ACCEPTED, REVIEW_DECLINED, SEND_BUTTON, TAKE_PHOTO,
        TAP_PRIVACY_POLICY, TAP_SIGN_OUT;

        public String getCategory()
        {
            // For example, TAP_SIGN_OUT gives the action "Tap Sign Out" and the label
            // "tap_sign_out".
            return "User Action";
        }

        public String getAction()
        {
            return toTitle(name());
        }

        public String getLabel()
        {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * "ADD_ADDRESS" becomes "Add Address".
     */
    private static String toTitle(String constantName)
    {
        // Each underscore-separated word must be non-empty, since charAt(0) throws on an empty
        // word; a doubled or leading underscore in a constant name would produce one.
        StringBuilder title = new StringBuilder();
        for (String word : constantName.split("_"))
        {
            if (title.length() > 0)
                title.append(' ');
            // The first letter is kept as written and the rest is lowercased, so "HIPAA" becomes
            // "Hipaa". Words after the first get a single space in front.
            title.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.US));
        }
        return title.toString();
    }
}
