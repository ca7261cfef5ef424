/*
 * Runs the main screen: a bottom-navigation shell whose tabs swap fragments, and a startup
 * sequence that shows pharmacy content, opens search, or stops for a closed pharmacy. Startup
 * follows two paths. Loader 0 delivers an AccountLoadResult into appState, and the Branch session
 * starts in onStart. The flags branchFinished, dataLoaded, startupPending, branchLinkResolved and
 * accountLoaded record which path has finished, so whichever ends last completes the shared work.
 * A navigation target from the launch intent or a Branch link waits in pendingAction until data,
 * terms acceptance and account verification allow it. A five-second fallback ends the loading
 * state if it is still up.
 */
package com.teltarel.rxpharmacy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.AppPreferences;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.common.ReviewPromptDialog;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.config.AppConfig;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.AccountSettings;
import com.teltarel.rxpharmacy.data.ContentNavTo;
import com.teltarel.rxpharmacy.data.CouponList;
import com.teltarel.rxpharmacy.data.EventData;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.NavToAction;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.data.PharmacyInfo;
import com.teltarel.rxpharmacy.data.ProfileListNavTo;
import com.teltarel.rxpharmacy.db.asynctask.SaveSessionTask;
import com.teltarel.rxpharmacy.db.loader.CouponLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.inbox.InboxFragment;
import com.teltarel.rxpharmacy.inbox.InboxPaging;
import com.teltarel.rxpharmacy.inbox.InboxProfileListFragment;
import com.teltarel.rxpharmacy.landing.LandingListener;
import com.teltarel.rxpharmacy.landing.MoreFragment;
import com.teltarel.rxpharmacy.landing.MyPharmacyFragment;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.EventLogRequest;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.network.OrderHistoryListRequest;
import com.teltarel.rxpharmacy.network.PharmacyInfoRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;
import com.teltarel.rxpharmacy.network.UserDataRefreshRequest;
import com.teltarel.rxpharmacy.notification.ActivityNavigationData;
import com.teltarel.rxpharmacy.notification.NotificationHelper;
import com.teltarel.rxpharmacy.notification.RefillNavigationData;
import com.teltarel.rxpharmacy.refill.RefillActionListener;
import com.teltarel.rxpharmacy.refill.RefillFragment;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.reminder.ReminderFragment;
import com.teltarel.rxpharmacy.search.SearchActivity;
import com.teltarel.rxpharmacy.tracking.AnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.RemoteLogger;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ActionName;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.ConversationAction;
import com.teltarel.rxpharmacy.tracking.TrackingEvents.PageName;
import com.teltarel.rxpharmacy.tracking.events.BranchContext;
import com.teltarel.rxpharmacy.tracking.events.LocationContext;
import com.teltarel.rxpharmacy.tracking.events.NotificationContext;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseToolbarActivity implements LandingListener, RefillActionListener
{
    /**
     * Full-screen loading overlay shown while startup runs. Its visibility decides whether the
     * fallback timer is posted, and showContent hides it, fading it out only after search has been
     * launched.
     */
    private View loadingSpinner;
    /**
     * Shown whenever appState has no locations, always in the opposite state to the bottom
     * navigation (see updateEmptyState).
     */
    private View emptyStateView;
    /**
     * Keeps the five-second fallback to at most one post per activity instance; nothing resets it.
     */
    private boolean startupFallbackScheduled = false;
    /**
     * Set once openSearch has started SearchActivity. It makes showContent fade the spinner out
     * instead of hiding it at once.
     */
    private boolean searchLaunched = false;
    /**
     * Set once the Branch session callback has run, with or without error. It is one of the two
     * conditions trackPharmacyView waits for.
     */
    private boolean branchLinkResolved = false;
    /**
     * Set only when a load result arrives with locations present and the pharmacy not closed. It
     * is the other condition trackPharmacyView waits for.
     */
    private boolean accountLoaded = false;
    /**
     * Copy of appState.hasAnyCount() from the latest load result. setInboxMenuVisible shows the
     * badge only when this is true and the inbox item is visible.
     */
    private boolean inboxUnreadFlag = false;

    private BottomNavigationView bottomNav;
    /**
     * Id of the tab whose fragment is shown. It starts at 0, so the first selection in onCreate is
     * never treated as a reselection. onStart reads it to decide whether to queue a page view.
     */
    private int currentMenuId;

    /**
     * Latest loader result that carried pharmacy info; null until the first such result.
     * signOutReceiver clears only its account.
     */
    private AccountLoadResult appState;
    /**
     * Deferred navigation taken from the launch intent or a Branch link. It is cleared after it
     * runs, and it is dropped when the pharmacy is closed.
     */
    private NavToAction pendingAction;

    /**
     * Each counter is incremented by the caller before the matching fetch method runs. The fetch
     * returns without a request once its counter has reached 5.
     */
    private int pharmacyFetchAttempts;
    private int accountFetchAttempts;
    private int orderHistoryFetchAttempts;
    /**
     * Set by handlePendingAction when it opened a web URL. openSearch then skips SearchActivity
     * once and resets the flag.
     */
    private boolean navigationHandled;
    /**
     * Set when the loader found no pharmacy while Branch was still running, so that finishStartup
     * opens search afterwards. It is cleared when the Branch link supplies a pharmacy id.
     */
    private boolean startupPending;
    /**
     * True once the loader has delivered a usable, open-pharmacy result, or the no-pharmacy result
     * before Branch finished. handleBranchNavigation uses it to decide whether handlePendingAction
     * can run at once.
     */
    private boolean dataLoaded;
    private boolean branchFinished;
    /**
     * Starts true in onCreate. syncInboxMessages clears it after queuing requests, so the
     * conversation sync happens at most once per activity instance.
     */
    private boolean inboxSyncPending;
    /**
     * Page view queued by onStart. trackPendingPageView sends it, and openSearch drops it.
     */
    private PageName pendingPage;
    /**
     * While false, the next trackTabSelection call is swallowed instead of tracked.
     */
    private boolean pageViewSkipped = false;

    /**
     * Each dialog is held so that a second show call while it is still visible is ignored.
     * pharmacyClosedDialog also holds the thanks dialog, which replaces it.
     */
    private AlertDialog pharmacyClosedDialog;
    private AlertDialog termsDialog;
    private AlertDialog forcedUpdateDialog;
    private AlertDialog reviewPromptDialog;

    /**
     * Filled by loader 7 with the pharmacy id from the coupon list's account settings. It stays
     * null until such a result arrives, and getInboxAccountId exposes it.
     */
    private String inboxAccountId;
    /**
     * The PharmacyId value from the Branch link parameters. fetchPharmacyByIdOrLink uses it only
     * when there is no build-time id and appState is still null.
     */
    private String pharmacyIdFromLink;

    /**
     * Registered in onCreate for the local broadcast "rxpharmacy.SIGN_OUT_ACTION" and unregistered
     * in onDestroy. It removes only the account from appState and keeps the pharmacy info. The
     * account-based fetches and the inbox sync then stop at their null-account checks.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (appState != null) {
                appState.setAccount(null);
            }
        }
    };

    /**
     * Posts a single fallback on the spinner. After 5000 ms it ends startup, shows content,
     * refreshes the empty state and submits the pharmacy view, whether or not Branch or the loader
     * has finished by then. Nothing is posted if the spinner is already hidden or a fallback was
     * posted earlier. The runnable still runs if content was shown in the meantime, so each of
     * those calls must tolerate running twice.
     */
    private void scheduleStartupFallback()
    {
        if (!startupFallbackScheduled && loadingSpinner.getVisibility() == View.VISIBLE) {
            loadingSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishStartup();
                    showContent();
                    updateEmptyState();
                    submitPharmacyView();
                }
            }, 5000);

            startupFallbackScheduled = true;
        }
    }

    public void noOp()
    {
    }

    /**
     * Copies the pharmacy's primary and secondary colors into the ThemeColors singleton before
     * re-applying the theme, so applyThemeColors reads the new values. A null pharmacy leaves the
     * current theme untouched.
     */
    private void applyPharmacyTheme(PharmacyInfo pharmacy)
    {
        if (pharmacy == null) {
            return;
        }

        ThemeColors.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
        ThemeColors.getInstance().setSecondaryColor(pharmacy.getSecondaryColor());

        applyThemeColors();
    }

    /**
     * Replaces whatever occupies frag_content, with a fade. The tag is how onNavItemSelected and
     * the prescription callbacks find the fragment again. A null fragment or empty tag does
     * nothing.
     */
    private void showFragment(Fragment fragment, String tag)
    {
        if (fragment == null || TextUtils.isEmpty(tag)) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frag_content, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * Only the My Pharmacy tab produces a page view here; other tabs send none from this method.
     * The first call after pageViewSkipped is cleared is swallowed; the first is the
     * setSelectedItemId call in onCreate.
     */
    private void trackTabSelection(int menuId)
    {
        // skip the startup selection event
        if (!pageViewSkipped) {
            pageViewSkipped = true;
            return;
        }

        if (menuId == R.id.menuMyPharmacy) {
            AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MY_PHARMACY);
        }
    }

    private void setBottomNavVisible(boolean visible)
    {
        int nextVisibility = visible ? View.VISIBLE : View.GONE;
        bottomNav.setVisibility(nextVisibility);
    }

    /**
     * The bottom navigation is shown only when the pharmacy's locations have been loaded. A null
     * appState counts as having none.
     */
    private void updateEmptyState()
    {
        boolean hasLocations = !CollectionUtils.isEmpty(appState == null ? null : appState.getLocations());
        // Example: appState null gives hasLocations false, so the empty state shows and the bottom
        // navigation is hidden. One location reverses both.
        emptyStateView.setVisibility(hasLocations ? View.GONE : View.VISIBLE);
        setBottomNavVisible(hasLocations);
    }

    /**
     * Picks the toolbar title from the fragment's type. Any type not listed, including
     * MyPharmacyFragment, falls back to the My Pharmacy title. The InboxFragment branch also
     * pushes the current appState account id, so a fragment reused from the fragment manager gets
     * the latest id.
     */
    private void updateTitle(Fragment currentFrag)
    {
        int titleStringId;

        if (currentFrag instanceof RefillFragment) {
            titleStringId = R.string.refills_title;
        }
        else if (currentFrag instanceof ReminderFragment) {
            titleStringId = R.string.reminders_title;
        }
        else if (currentFrag instanceof InboxProfileListFragment) {
            titleStringId = R.string.inbox_profile_list_title;
        }
        else if (currentFrag instanceof InboxFragment) {
            titleStringId = R.string.inbox_title;
            ((InboxFragment) currentFrag).setAccountId(CollectionUtils.getAccountId(appState));
        }
        else if (currentFrag instanceof MoreFragment) {
            titleStringId = R.string.more_title;
        }
        else {
            titleStringId = R.string.my_pharmacy_title;
        }

        setActionBarTitle(titleStringId);
    }

    /**
     * Tints icons and labels with a single flat ColorStateList, so selected and unselected items
     * share one color. It returns early while bottomNav has not been looked up yet, and a null
     * navigation color leaves the existing tint in place.
     */
    @Override
    protected void applyThemeColors()
    {
        super.applyThemeColors();

        if (bottomNav == null) {
            return;
        }

        Integer colorInt = ThemeColors.getInstance().getNavigationColor();
        if (colorInt == null) {
            return;
        }

        ColorStateList colorStateList = ColorStateList.valueOf(colorInt);
        bottomNav.setItemIconTintList(colorStateList);
        bottomNav.setItemTextColor(colorStateList);
    }


    @Override
    protected void applyBackgroundColor(int bkgroundColor)
    {
        super.applyBackgroundColor(bkgroundColor);

        // Also paints the window's decor view, so the area behind the content matches the new
        // background.
        getWindow().getDecorView().setBackgroundColor(bkgroundColor);
    }

    private void refreshInboxMenu()
    {
        setInboxMenuVisible(shouldShowInbox());
    }

    /**
     * The badge is the view addInboxBadgeView inflated into the inbox item. If it cannot be found,
     * the call does nothing.
     */
    private void setInboxBadgeVisible(boolean visible)
    {
        View unreadBadge = bottomNav.findViewById(R.id.inboxUnreadBadge);
        if (unreadBadge == null) {
            return;
        }

        unreadBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Queues a UserDataRefreshRequest for the current account and ignores both outcomes. It is
     * skipped after 5 attempts, and when appState or its account is missing.
     */
    private void fetchAccountDetails()
    {
        if (accountFetchAttempts >= 5) {
            return;
        }

        if (appState == null) {
            return;
        }

        Account account = appState.getAccount();
        if (account == null) {
            return;
        }

        UserDataRefreshRequest req = new UserDataRefreshRequest(this, account, new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error)
            {
                // no-op
            }

            @Override
            public void onResponse(Void response)
            {
                // no-op
            }
        });

        RxRequestQueue.getInstance().addRequest(appContext, req);
    }

    /**
     * Returning false tells BottomNavigationView not to mark the item selected. Tapping the
     * current tab again therefore returns false and leaves its fragment alone. Each tab maps to a
     * fixed tag. A fragment already registered under that tag is reused; otherwise a new one is
     * created.
     */
    private boolean onNavItemSelected(int itemId)
    {
        if (currentMenuId == itemId) {
            return false;
        }

        String tag;
        switch (itemId) {
            case R.id.menuRefills:
                tag = "rxpharmacy.REFILLS_FRAG_TAG";
                break;
            case R.id.menuReminders:
                tag = "rxpharmacy.REMINDERS_FRAG_TAG";
                break;
            case R.id.menuInbox:
                tag = "rxpharmacy.INBOX_FRAG_TAG";
                break;
            case R.id.menuMore:
                tag = "rxpharmacy.MORE_FRAG_TAG";
                break;
            case R.id.menuMyPharmacy:
                tag = "rxpharmacy.MY_PHARMACY_FRAG_TAG";
                break;
            default:
                return false;
        }

        // reuse an existing fragment if there is one
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);

        if (frag == null) {
            switch (itemId) {
                case R.id.menuRefills:
                    frag = new RefillFragment();
                    break;
                case R.id.menuReminders:
                    frag = new ReminderFragment();
                    break;
                case R.id.menuInbox:
                    String accountId = CollectionUtils.getAccountId(appState);
                    // Without an account id the inbox tab shows the profile list; with one it
                    // shows InboxFragment. Both use the same tag, so a later reuse returns
                    // whichever was created first, and updateTitle handles either type.
                    if (TextUtils.isEmpty(accountId)) {
                        frag = new InboxProfileListFragment();
                    }
                    else {
                        InboxFragment inboxFrag = new InboxFragment();
                        frag = inboxFrag;

                        inboxFrag.setAccountId(accountId);
                    }
                    break;
                case R.id.menuMyPharmacy:
                    frag = new MyPharmacyFragment();
                    break;
                case R.id.menuMore:
                    frag = new MoreFragment();
                    break;
                default:
                    // unreachable: unknown ids already returned above
                    return false;
            }
        }

        if (itemId != currentMenuId) {
            trackTabSelection(itemId);
        }

        // currentMenuId is updated before the title and transaction, so a reselection arriving
        // during the transaction is already treated as the current tab.
        currentMenuId = itemId;
        updateTitle(frag);
        showFragment(frag, tag);

        return true;
    }

    /**
     * Acts only on a ProfileListNavTo. When pharmacy info is missing or the account is unverified,
     * the action opens its web URL in place of in-app navigation. It then sets navigationHandled
     * so that openSearch does not also start SearchActivity. Otherwise the action stays pending
     * for onDataReady.
     */
    private void handlePendingAction()
    {
        if (!(pendingAction instanceof ProfileListNavTo)) {
            return;
        }

        PharmacyInfo pharmacyInfo = null;
        Account account = null;

        if (appState != null) {
            pharmacyInfo = appState.getPharmacyInfo();
            account = appState.getAccount();
        }

        boolean isAccountVerified = CollectionUtils.isAccountVerified(account);

        if (pharmacyInfo == null || !isAccountVerified) {
            navigationHandled = true;
            ((ProfileListNavTo)pendingAction).openWebUrl(this);
            pendingAction = null;
        }
    }

    /**
     * Forwards the new medication to the refills fragment only if one is registered under its tag.
     * Otherwise the change is not applied here.
     */
    @Override
    public void onPrescriptionAdded(Medication newMed)
    {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("rxpharmacy.REFILLS_FRAG_TAG");
        if (!(frag instanceof RefillFragment)) {
            return;
        }

        RefillFragment refillFragment = (RefillFragment)frag;
        refillFragment.addMedication(newMed);
    }

    @Override
    public void onPrescriptionRemoved(Medication medToRemove)
    {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("rxpharmacy.REFILLS_FRAG_TAG");
        if (!(frag instanceof RefillFragment)) {
            return;
        }

        RefillFragment refillFragment = (RefillFragment)frag;
        refillFragment.removeMedication(medToRemove);
    }

    /**
     * Returns the formatted phone sentence for the current location, or "" when appState, its
     * location or the phone number is missing, in which case the closed-pharmacy message simply
     * omits it. location is assigned inside the condition, after getLocation has been checked
     * non-null, and is read only when every check passes.
     */
    private String getPharmacyPhoneText()
    {
        Location location;

        if (appState == null    ||
            appState.getLocation() == null  ||
            TextUtils.isEmpty((location = appState.getLocation()).getPhoneNumber())) {
            return "";
        }

        return getString(R.string.pharmacy_closed_at_phone_number, location.getPhoneNumber());
    }

    /**
     * Maps nav_to.activity to an action: "inbox" creates a ProfileListNavTo and marks the session
     * as opened from an inbox link, and "survey" creates a ContentNavTo. Any other value leaves
     * pendingAction as it was, including one set from the launch intent, and the checks below then
     * apply to that action.
     */
    private void handleBranchNavigation(JSONObject params) throws JSONException
    {
        // if there's a specific page to navigate to, find out so that we can deep link
        JSONObject navTo = params.optJSONObject("nav_to");
        if (navTo == null) {
            return;
        }

        String targetActivity = JsonUtils.getStringOrDefault(navTo, "activity", null);
        if (TextUtils.isEmpty(targetActivity)) {
            return;
        }

        switch (targetActivity) {
            case "inbox":
                pendingAction = new ProfileListNavTo(navTo);
                AnalyticsTracker.getInstance().setOpenedFromInboxLink(true);
                break;
            case "survey":
                pendingAction = new ContentNavTo(navTo);
                break;
            default:
                break;
        }

        if (pendingAction == null) {
            return;
        }

        // The action runs immediately only when appState has pharmacy info with terms accepted
        // and, for an inbox action, a verified account. A closed pharmacy drops it.
        if (appState != null) {
            // and of course, if pharmacy has been closed, ignore the data
            AccountSettings settings = appState.getAccountSettings();
            if (settings != null && settings.isPharmacyClosed()) {
                pendingAction = null;
                return;
            }

            PharmacyInfo pharmacyInfo = appState.getPharmacyInfo();
            if (pharmacyInfo != null) {
                boolean canNavigate = pharmacyInfo.isTermsAccepted();

                if (canNavigate && pendingAction instanceof ProfileListNavTo) {
                    boolean isAccountVerified = CollectionUtils.isAccountVerified(appState.getAccount());
                    canNavigate = isAccountVerified;
                }

                if (canNavigate) {
                    pendingAction.navigate(this, appState);
                    pendingAction = null;
                    return;
                }
            }
        }

        // If the loader has already delivered, handlePendingAction may open the web URL now.
        // Otherwise the action waits for onDataReady.
        if (dataLoaded) {
            handlePendingAction();
        }
    }

    /**
     * Inflates inbox_badge into the bottom-navigation item view at index 3 and attaches it. The
     * first child of bottomNav is expected to be the menu view. The inbox item is made visible
     * around the inflation and hidden afterwards, so it stays hidden until refreshInboxMenu
     * decides from the account settings.
     */
    private void addInboxBadgeView()
    {
        if (bottomNav == null) {
            return;
        }

        setInboxMenuVisible(true);
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(3);

        LayoutInflater.from(this)
            .inflate(R.layout.inbox_badge, itemView, true);
        setInboxMenuVisible(false);
    }

    /**
     * Ends the loading state. With appState null or without locations, updateEmptyState then shows
     * the empty view and hides the navigation.
     */
    private void onDataUnavailable()
    {
        showContent();
        updateEmptyState();
    }

    /**
     * Final step of a successful load. The registration check comes first: outside demo builds,
     * with registration enabled and an unverified account, it starts RegistrationActivity and
     * returns before the theme is applied. Otherwise exactly one of the terms dialog, the pending
     * action or the review prompt follows. Example: terms not accepted and a pending action set,
     * so the dialog shows and the action is kept for a later onDataReady.
     */
    private void onDataReady()
    {
        if (appState == null) {
            return;
        }

        PharmacyInfo pharmacyInfo = appState.getPharmacyInfo();
        if (pharmacyInfo == null) {
            return;
        }

        boolean isAccountVerified = CollectionUtils.isAccountVerified(appState.getAccount());
        boolean isRegEnabled = AppConfig.getInstance().isRegistrationEnabled();

        if (!BuildUtils.isDemoBuild() && isRegEnabled && !isAccountVerified) {
            RegistrationActivity.start(this);
            return;
        }

        if (!pharmacyInfo.isTermsAccepted()) {
            // show the Terms of Service dialog
            showTermsDialog();
        }
        else if (pendingAction != null) {
            pendingAction.navigate(this, appState);
            pendingAction = null;
        }
        else {
            // no pending action to take, maybe prompt for a review
            showReviewPrompt();
        }

        applyPharmacyTheme(pharmacyInfo);
        updateEmptyState();
    }

    /**
     * Emits the Branch context event only when the tracker asks for it, but always clears the
     * branch-open-pending flag, then tries the pharmacy view.
     */
    private void sendPendingTracking()
    {
        if (AnalyticsTracker.getInstance().shouldTrackBranchOpen()) {
            BranchContext eventContext = new BranchContext();
            eventContext.setBranchOpen(AnalyticsTracker.getInstance().getBranchData());

            AnalyticsTracker.getInstance().trackEvent(ConversationAction.BRANCH_CONTEXT, eventContext);
        }

        AnalyticsTracker.getInstance().setBranchOpenPending(false);

        trackPharmacyView();
    }

    /**
     * Sends the queued page at most once. Afterwards pageViewSkipped is true, so the next tab
     * selection is tracked instead of swallowed.
     */
    private void trackPendingPageView()
    {
        if (pendingPage != null) {
            AnalyticsTracker.getInstance().trackPageView(pendingPage);
        }

        pendingPage = null;
        pageViewSkipped = true;
    }

    /**
     * Sends PHARMACY_VIEW only when the tracker marks it pending, a pharmacy id is known, and both
     * the Branch and the account conditions hold. It is called from the Branch callback, the
     * fallback and the load result, so whichever of them satisfies the last condition sends it.
     */
    private void trackPharmacyView()
    {
        if (!AnalyticsTracker.getInstance().isPharmacyViewPending()) {
            return;
        }

        if (appState == null) {
            return;
        }

        PharmacyInfo pharmacyInfo = appState.getPharmacyInfo();
        if (pharmacyInfo == null) {
            return;
        }

        if (TextUtils.isEmpty(pharmacyInfo.getPharmacyId())) {
            return;
        }

        // wait until both the Branch session and the account data are in
        if (!branchLinkResolved || !accountLoaded) {
            return;
        }

        BranchContext branchContext = new BranchContext();
        branchContext.setBranchOpen(AnalyticsTracker.getInstance().isBranchLinkOpen());

        LocationContext locationContext = new LocationContext();
        Location location = appState.getLocation();
        if (location != null) {
            locationContext.setLocationId(location.getLocationId());
        }

        DeviceInfo.getInstance().recordPharmacyView(appContext);

        AnalyticsTracker.getInstance().trackEvent(ConversationAction.PHARMACY_VIEW, branchContext, locationContext);
    }

    private void finishForcedUpdate()
    {
        forcedUpdateDialog = null;
        finish();
    }

    private void finishTermsDecline()
    {
        // clean up and quit app
        termsDialog = null;
        finish();
    }

    /**
     * Picks the first non-null target in this order: profile list, content, refill, generic
     * activity navigation. A notification open is tracked when a target was found or the action is
     * "generic", with the intent action as type, or "Unknown" if there is none. This runs only
     * from onCreate; onNewIntent replaces the intent without re-reading it.
     */
    private void readLaunchIntent()
    {
        Intent launchIntent = getIntent();
        if (launchIntent == null) {
            return;
        }

        String launchAction = launchIntent.getAction();
        String trackedAction = !TextUtils.isEmpty(launchAction) ? launchAction : "Unknown";

        ProfileListNavTo profileListDest = ProfileListNavTo.fromIntent(launchIntent);
        ContentNavTo contentDest = ContentNavTo.fromIntent(launchIntent);
        RefillNavigationData refillDest = RefillNavigationData.fromRefillIntent(launchIntent);

        if (profileListDest != null) {
            pendingAction = profileListDest;
        }
        else if (contentDest != null) {
            pendingAction = contentDest;
        }
        else if (refillDest != null) {
            pendingAction = refillDest;
        }
        else {
            pendingAction = ActivityNavigationData.fromIntent(launchIntent);
        }

        if (pendingAction != null || "generic".equals(launchAction)) {
            NotificationContext context = new NotificationContext();
            context.setNotificationType(trackedAction);

            AnalyticsTracker.getInstance().trackUserActionWithContext(ActionName.NOTIFICATION_OPENED, context);

            // Example: an intent with action inbox_message that yields a target is tracked with
            // type inbox_message and also sets the inbox-notification flag.
            if ("inbox_message".equals(launchAction)) {
                AnalyticsTracker.getInstance().setOpenedFromInboxNotification(true);
            }
        }
    }

    /**
     * Pushes three notification tags, with null for any value whose pharmacy info or account is
     * missing.
     */
    private void setNotificationTags(PharmacyInfo pharmacyInfo, Account account)
    {
        String pharmacyId = pharmacyInfo == null ? null : pharmacyInfo.getPharmacyId();
        String acctId = account == null ? null : account.getAccountId();
        String locId = pharmacyInfo == null ? null : pharmacyInfo.getLocationId();

        NotificationHelper.setTag("PharmacyId", pharmacyId);
        NotificationHelper.setTag("AccountId", acctId);
        NotificationHelper.setTag("AppLocationId", locId);
    }

    /**
     * Queues a GetConversationsRequest for every non-null patient profile, with a fresh
     * InboxPaging each time. The loop does not re-check the flag, so all profiles get a request
     * within one call. Later calls return at the flag check.
     */
    private void syncInboxMessages()
    {
        if (!inboxSyncPending) {
            return;
        }

        if (appState == null) {
            return;
        }

        Account account = appState.getAccount();
        if (account == null) {
            return;
        }

        ArrayList<PatientProfile> profiles = appState.getPatientProfiles();
        if (CollectionUtils.isEmpty(profiles)) {
            return;
        }

        for (PatientProfile profile : profiles) {
            if (profile == null) {
                continue;
            }

            InboxPaging pagingInfo = new InboxPaging();
            GetConversationsRequest getConvoReq = new GetConversationsRequest(appContext, account, profile, pagingInfo, new BaseJsonRequest.ResponseListener<Void>() {
                @Override
                public void onError(VolleyError error) {
                    // no-op, it's okay
                }

                @Override
                public void onResponse(Void response) {
                    // no-op, we just ignore output of this request
                }
            });

            RxRequestQueue.getInstance().addRequest(appContext, getConvoReq);
            inboxSyncPending = false;
        }
    }

    /**
     * Queues an order-history request for the current account and ignores the outcome. It is
     * skipped after 5 attempts, and when appState or its account is missing.
     */
    private void fetchOrderHistory()
    {
        if (orderHistoryFetchAttempts >= 5) {
            return;
        }

        if (appState == null) {
            return;
        }

        Account account = appState.getAccount();
        if (account == null) {
            return;
        }

        OrderHistoryListRequest orderHistReq = new OrderHistoryListRequest(this, account, new BaseJsonRequest.ResponseListener<Void>()
        {
            @Override
            public void onResponse(Void response) {
                // no-op
            }

            @Override
            public void onError(VolleyError error) {
                // no-op
            }
        });

        RxRequestQueue.getInstance().addRequest(getApplicationContext(), orderHistReq);
    }

    private void initInboxAccountLoader()
    {
        // Loader 7 only records the pharmacy id the inbox uses as its account id. Results with no
        // settings or an empty id are ignored.
        getSupportLoaderManager().initLoader(7,
                null,
                new LoaderManager.LoaderCallbacks<CouponList>() {
            @Override
            public Loader<CouponList> onCreateLoader(int id, Bundle args) {
                return new CouponLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<CouponList> loader, CouponList data) {
                if (data == null) {
                    return;
                }

                AccountSettings settings = data.getAccountSettings();
                if (settings == null) {
                    return;
                }

                String pharmacyId = settings.getPharmacyId();
                if (TextUtils.isEmpty(pharmacyId)) {
                    return;
                }

                // A later result overwrites the id; a result with no usable id keeps the previous
                // one.
                inboxAccountId = pharmacyId;
            }

            @Override
            public void onLoaderReset(Loader<CouponList> loader) {
                // no-op
            }
        });
    }

    /**
     * Resolves the pharmacy id in this order: build-time resource string, then appState's pharmacy
     * id, then the Branch link id only while appState is null. If no id is found, or the request
     * fails, it falls back to onDataUnavailable. A true response shows the forced-update dialog. A
     * false response does nothing further here; the fetched data is expected back through the
     * loader's next result.
     */
    private void fetchPharmacyByIdOrLink()
    {
        if (pharmacyFetchAttempts >= 5) {
            return;
        }

        String pharmacyId = null;

        String compileTimePharmacyId = getResources().getString(R.string.pharmacy_id);
        if (!TextUtils.isEmpty(compileTimePharmacyId)) {
            pharmacyId = compileTimePharmacyId;
        }
        else if (appState != null) {
            PharmacyInfo pharmacyInfo = appState.getPharmacyInfo();
            if (pharmacyInfo != null) {
                pharmacyId = pharmacyInfo.getPharmacyId();
            }
        }
        else if (!TextUtils.isEmpty(pharmacyIdFromLink)) {
            // use the pharmacy ID from the Branch link
            pharmacyId = pharmacyIdFromLink;
            // Link attribution is recorded on every fetch that takes the link branch, not only the
            // first.
            AnalyticsTracker.getInstance().setLinkPharmacyId(pharmacyIdFromLink);
            AnalyticsTracker.getInstance().trackAction(ConversationAction.PHARMACY_LINK);
        }

        if (TextUtils.isEmpty(pharmacyId)) {
            onDataUnavailable();
            return;
        }

        PharmacyInfoRequest req = new PharmacyInfoRequest(getApplicationContext(), pharmacyId, new BaseJsonRequest.ResponseListener<Boolean>() {
            @Override
            public void onError(VolleyError error) {
                onDataUnavailable();
            }

            @Override
            public void onResponse(Boolean response) {
                if (response) {
                    showForcedUpdateDialog();
                }
            }
        });

        RxRequestQueue.getInstance().addRequest(getApplicationContext(), req);
    }

    /**
     * Tries the pharmacy view first, then sends the event log once. The pending flag is cleared
     * before the request is queued, so a second call in the meantime queues nothing. An error sets
     * it again, so a later call retries.
     */
    private void submitPharmacyView()
    {
        trackPharmacyView();

        if (!AnalyticsTracker.getInstance().isEventLogPending()) {
            return;
        }

        if (appState == null) {
            return;
        }

        PharmacyInfo pharmacyInfo = appState.getPharmacyInfo();
        if (pharmacyInfo == null) {
            return;
        }

        String pharmacyId = pharmacyInfo.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        AnalyticsTracker.getInstance().setEventLogPending(false);

        EventData event = new EventData();
        event.setPharmacyId(pharmacyId);
        event.setLocationId(pharmacyInfo.getLocationId());

        Location location = appState.getLocation();
        event.setLocationName(location == null ? null : location.getName());

        event.setBranchLink(AnalyticsTracker.getInstance().isBranchLinkOpen());

        EventLogRequest req = new EventLogRequest(getApplicationContext(), event, new BaseJsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                // allow the event to be sent again later
                AnalyticsTracker.getInstance().setEventLogPending(true);
            }

            @Override
            public void onResponse(Void response) {
                DeviceInfo.getInstance().recordEventLogged(appContext);
            }
        });

        RxRequestQueue.getInstance().addRequest(getApplicationContext(), req);
    }

    /**
     * Flips only the FLAG_FULLSCREEN bit and keeps the other window flags. onCreate sets it, and
     * showContent clears it.
     */
    private void setFullscreen(boolean fullscreen)
    {
        WindowManager.LayoutParams winParams = getWindow().getAttributes();

        if (fullscreen) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        getWindow().setAttributes(winParams);
    }

    /**
     * Shown only for a verified account, when it is not already showing and the preference allows
     * it. create may return null, in which case nothing is shown or recorded. Accepting clears the
     * reference. Declining also calls hideHomeReviewPrompt, and both outcomes are tracked.
     */
    private void showReviewPrompt()
    {
        if (appState == null) {
            return;
        }

        boolean isAccountVerified = CollectionUtils.isAccountVerified(appState.getAccount());
        if (!isAccountVerified) {
            return;
        }

        if (reviewPromptDialog != null && reviewPromptDialog.isShowing()) {
            return;
        }

        if (!AppPreferences.shouldShowHomeReviewPrompt(appContext)) {
            return;
        }

        reviewPromptDialog = ReviewPromptDialog.create(this, new ReviewPromptDialog.ReviewPromptListener() {
            @Override
            public void onAccepted() {
                reviewPromptDialog = null;
                AnalyticsTracker.getInstance().trackUserAction(ActionName.REVIEW_ACCEPTED);
            }

            @Override
            public void onDeclined() {
                reviewPromptDialog = null;
                AppPreferences.hideHomeReviewPrompt(appContext);
                AnalyticsTracker.getInstance().trackUserAction(ActionName.REVIEW_DECLINED);
            }
        });

        if (reviewPromptDialog == null) {
            return;
        }

        reviewPromptDialog.show();

        AppPreferences.markHomeReviewPromptShown(appContext);

        AnalyticsTracker.getInstance().trackAction(ConversationAction.REVIEW_SHOWN);
    }

    /**
     * Every way out finishes the activity. The store button opens the store listing first, while
     * the cancel button and a back-press cancel both go through finishForcedUpdate. A second call
     * while the dialog is up is ignored.
     */
    private void showForcedUpdateDialog()
    {
        if (isFinishing()) {
            return;
        }

        if (forcedUpdateDialog != null && forcedUpdateDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.forced_update_dialog_title);
        builder.setMessage(R.string.forced_update_dialog_message);
        builder.setPositiveButton(R.string.dialog_play_store_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent iGotoPlayStore = new Intent(Intent.ACTION_VIEW);
                iGotoPlayStore.setData(Uri.parse("market://details?id=com.example.rxapp"));
                startActivity(iGotoPlayStore);

                forcedUpdateDialog = null;

                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finishForcedUpdate();
            }
        });

        forcedUpdateDialog = builder.create();

        // Requested before show, because a window feature must be set before the dialog builds its
        // content.
        forcedUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        forcedUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                finishForcedUpdate();
            }
        });

        forcedUpdateDialog.show();
    }

    /**
     * Sets up the views, resets the startup state, reads the launch intent, and starts loaders 0
     * and 7. The account loader's callback drives the rest of startup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        onTitleColorApplied(Color.WHITE);
        setActionBarTitle(R.string.my_pharmacy_title);
        // Fullscreen and the primary-color background stay until showContent, so the spinner
        // covers the whole window.
        setFullscreen(true);

        getWindow().getDecorView().setBackgroundColor(appContext.getResources().getColor(R.color.pharmacy_color_primary));

        loadingSpinner = findViewById(R.id.loading_spinner);
        emptyStateView = findViewById(R.id.empty_state);
        bottomNav = findViewById(R.id.bottomNav);

        pharmacyFetchAttempts = 0;
        accountFetchAttempts = 0;
        orderHistoryFetchAttempts = 0;
        inboxSyncPending = true;
        branchFinished = false;
        dataLoaded = false;
        navigationHandled = false;
        startupPending = false;

        onTitleColorApplied(Color.WHITE);

        // Navigation stays hidden until data decides, through updateEmptyState or showContent.
        setBottomNavVisible(false);
        // Read before the loaders start, so pendingAction is already set when the first load
        // result arrives.
        readLaunchIntent();

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(signOutReceiver, new IntentFilter("rxpharmacy.SIGN_OUT_ACTION"));

        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                return onNavItemSelected(item.getItemId());
            }
        });

        // Invokes the listener above, which shows the My Pharmacy fragment. Because
        // pageViewSkipped starts false, trackTabSelection swallows this first selection.
        bottomNav.setSelectedItemId(R.id.menuMyPharmacy);

        // Runs after the first selection, leaving the inbox item hidden until the account settings
        // arrive.
        addInboxBadgeView();

        // swallow clicks on the loading spinner
        loadingSpinner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // no-op
            }
        });

        // The callback dereferences data immediately, so the loader is expected to deliver a
        // non-null result.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>()
        {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args)
            {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult data)
            {
                PharmacyInfo pharmacyInfo = data.getPharmacyInfo();
                // With no pharmacy info, appState is left unchanged. Without a build-time id there
                // are three cases. If Branch has finished without a link id, search opens now. If
                // Branch is still running, startupPending and dataLoaded are set so finishStartup
                // opens search later. If Branch has finished with a link id, nothing happens here,
                // since the Branch callback already started that fetch. With a build-time id, the
                // pharmacy is fetched by id instead.
                if (pharmacyInfo == null) {
                    if (TextUtils.isEmpty(getResources().getString(R.string.pharmacy_id))) {
                        if (branchFinished && TextUtils.isEmpty(pharmacyIdFromLink)) {
                            openSearch();
                        }
                        else if (!branchFinished) {
                            startupPending = true;
                            dataLoaded = true;
                        }
                    }
                    else {
                        trackPendingPageView();
                        scheduleStartupFallback();
                        ++pharmacyFetchAttempts;
                        fetchPharmacyByIdOrLink();
                    }

                    return;
                }

                trackPendingPageView();

                // appState is assigned only once a result carries pharmacy info; every later step
                // reads it.
                appState = data;

                scheduleStartupFallback();

                Account account = appState.getAccount();
                AccountSettings accountSettings = appState.getAccountSettings();
                boolean hasUnreadMessages = appState.hasAnyCount();
                AppConfig.getInstance().setAccountSettings(accountSettings);

                // The unread flag is set before refreshInboxMenu, so the badge reflects this
                // result.
                inboxUnreadFlag = hasUnreadMessages;
                refreshInboxMenu();

                if (accountSettings != null) {
                    if (accountSettings.isPharmacyClosed()) {
                        // For a closed pharmacy, startup stops here. The pending action is dropped
                        // and dataLoaded stays false. Depending on earlier feedback, either the
                        // thanks dialog or the feedback dialog shows, and both end by finishing
                        // the activity.
                        pendingAction = null;

                        // the pharmacy has been closed
                        if (AppPreferences.hasFeedbackBeenProvided(appContext)) {
                            showThanksDialog();
                        }
                        else {
                            showPharmacyClosedDialog();
                        }

                        return;
                    }

                    AppConfig.getInstance().setPhoneOnboarding(accountSettings.getPhoneOnboarding());
                }

                dataLoaded = true;

                // Runs before tracking and fetches, so a profile-list action with no verified
                // account opens its web URL at once.
                handlePendingAction();

                AnalyticsTracker.getInstance().setPharmacy(pharmacyInfo);
                AnalyticsTracker.getInstance().setAccount(account);
                RemoteLogger.getInstance().setPharmacy(pharmacyInfo);

                setNotificationTags(pharmacyInfo, account);

                boolean missingPharmacyDetails = CollectionUtils.isEmpty(appState.getLocations());
                // A refresh is needed when the pharmacy reports either refresh or sync. The
                // account refresh and inbox sync also need a signed-in account, while the pharmacy
                // fetch below does not.
                boolean refreshNeeded = (pharmacyInfo.isRefreshNeeded() || pharmacyInfo.isSyncNeeded());
                if (account != null && refreshNeeded) {
                    ++accountFetchAttempts;
                    fetchAccountDetails();

                    syncInboxMessages();
                }

                // fetch order history for signed-in accounts
                if (account != null) {
                    ++orderHistoryFetchAttempts;
                    fetchOrderHistory();
                }

                // When the pharmacy's locations are missing, startup stops after the fetch, which
                // stores them. accountLoaded stays false, and the pharmacy view and onDataReady wait
                // for the next load result.
                if (missingPharmacyDetails || refreshNeeded) {
                    ++pharmacyFetchAttempts;
                    fetchPharmacyByIdOrLink();

                    if (missingPharmacyDetails) {
                        return;
                    }
                }

                accountLoaded = true;

                submitPharmacyView();

                // On first setup, completeSetup records the pharmacy and location ids and
                // onDataReady is delayed by 1000 ms. Otherwise it runs immediately.
                final boolean needsSetup = AppConfig.getInstance().needsSetup(getApplicationContext());
                if (needsSetup) {
                    AppConfig.getInstance().completeSetup(getApplicationContext(), pharmacyInfo.getPharmacyId(), pharmacyInfo.getLocationId());

                    loadingSpinner.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onDataReady();
                        }
                    }, 1000);

                    return;
                }

                onDataReady();
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader)
            {
            }
        });

        initInboxAccountLoader();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(signOutReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replaces the intent so that the next onStart passes the new link data to Branch.
        // readLaunchIntent is not re-run.
        setIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Coming back to the My Pharmacy tab queues a page view, which trackPendingPageView sends
        // once startup settles. pageViewSkipped is reset so the queued view is not counted twice
        // by trackTabSelection.
        if (currentMenuId == R.id.menuMyPharmacy) {
            pendingPage = PageName.PAGE_MY_PHARMACY;
            pageViewSkipped = false;
        }

        // Runs on every start, so the callback and its startup calls can repeat. finishStartup
        // tolerates this because it clears startupPending.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener()
        {
            @Override
            public void onInitFinished(JSONObject params, BranchError error)
            {
                // An error is treated as a finished session without a link: startup completes and
                // pending tracking goes out.
                if (error != null) {
                    branchFinished = true;
                    branchLinkResolved = true;

                    finishStartup();
                    sendPendingTracking();

                    return;
                }

                try {
                    boolean isBranchLink = JsonUtils.getBooleanOrDefault(params, "+clicked_branch_link", false);
                    if (isBranchLink) {
                        AnalyticsTracker.getInstance().setClickedBranchLink(isBranchLink);
                    }

                    branchLinkResolved = true;

                    sendPendingTracking();

                    // Without a clicked link, startup finishes immediately. With a link, a
                    // PharmacyId clears startupPending, so finishStartup will not open search, and
                    // triggers a fetch by that id before navigation is handled.
                    if (!isBranchLink) {
                        branchFinished = true;
                        finishStartup();

                        return;
                    }

                    pharmacyIdFromLink = JsonUtils.getStringOrDefault(params, "PharmacyId", null);
                    if (!TextUtils.isEmpty(pharmacyIdFromLink)) {
                        startupPending = false;
                        fetchPharmacyByIdOrLink();
                    }

                    handleBranchNavigation(params);
                } catch (JSONException exc) {
                    // After the catch the method continues below, setting branchFinished and
                    // calling finishStartup a second time. That call finds startupPending false
                    // and pendingPage null, so it sends nothing.
                    branchFinished = true;

                    finishStartup();

                    RemoteLogger.getInstance().logError("MainActivity", "Unable to parse branch payload: " + exc.getMessage());
                }

                branchFinished = true;

                finishStartup();
            }
        }, getIntent().getData(), this);
    }

    /**
     * handlePendingAction may open a web URL in place of search; in that case search is skipped
     * once. Otherwise the queued page view is dropped, SearchActivity starts, and searchLaunched
     * makes showContent fade the spinner.
     */
    private void openSearch()
    {
        handlePendingAction();
        if (navigationHandled) {
            navigationHandled = false;
            return;
        }

        pendingPage = null;

        Intent iGotoSearch = new Intent(this, SearchActivity.class);
        startActivity(iGotoSearch);

        searchLaunched = true;
    }

    /**
     * Opens search only if the loader marked startup pending. It clears the mark either way, then
     * sends any queued page view.
     */
    private void finishStartup()
    {
        if (startupPending) {
            openSearch();
        }

        startupPending = false;
        trackPendingPageView();
    }

    /**
     * Always shows the navigation. Callers follow with updateEmptyState, which may hide it again
     * when there are no locations. The spinner is hidden at once, or faded out over 250 ms after
     * search has been launched.
     */
    @Override
    public void showContent()
    {
        setFullscreen(false);

        bottomNav.setVisibility(View.VISIBLE);

        if (!searchLaunched) {
            loadingSpinner.setVisibility(View.GONE);
            return;
        }

        loadingSpinner.animate()
                .alpha(0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter()
                {
                    public void onAnimationEnd(Animator animation)
                    {
                        loadingSpinner.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_main;
    }

    /**
     * Agree marks terms accepted on the current pharmacy info and saves it through
     * SaveSessionTask. A pending action is not run from here. Decline and a back-press cancel both
     * finish the activity. Nothing is shown without appState, or while the dialog is already up.
     */
    private void showTermsDialog()
    {
        if (isFinishing() || appState == null) {
            return;
        }

        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);

        View dialogLayout = getLayoutInflater().inflate(R.layout.html_dialog, null);

        TextView title = dialogLayout.findViewById(R.id.title);
        TextView body = dialogLayout.findViewById(R.id.body);

        title.setText(R.string.terms_of_service_dialog_title);

        // The terms text is a resource string rendered as HTML for the dialog body.
        body.setText(Html.fromHtml(dialogLayout.getContext().getApplicationContext().getString(R.string.terms_of_service_html)));

        builder.setView(dialogLayout);

        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                PharmacyInfo pharmacyInfo = appState.getPharmacyInfo();
                pharmacyInfo.setTermsAccepted(true);
                new SaveSessionTask(appContext).execute(pharmacyInfo);

                termsDialog = null;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finishTermsDecline();
            }
        });

        termsDialog = builder.create();

        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                finishTermsDecline();
            }
        });

        termsDialog.show();

        AnalyticsTracker.getInstance().trackPageView(PageName.PAGE_MY_PHARMACY_TERMS_OF_SERVICE);
    }

    public String getInboxAccountId()
    {
        return inboxAccountId;
    }

    public String getAccountId()
    {
        return CollectionUtils.getAccountId(appState);
    }

    /**
     * The inbox is hidden in demo builds and whenever appState or its account settings are
     * missing; otherwise the settings decide.
     */
    private boolean shouldShowInbox()
    {
        if (BuildUtils.isDemoBuild()) {
            return false;
        }

        if (appState == null) {
            return false;
        }

        AccountSettings acctSettings = appState.getAccountSettings();
        if (acctSettings == null) {
            return false;
        }

        return acctSettings.isInboxEnabled();
    }

    private void setInboxMenuVisible(boolean isVisible)
    {
        if (bottomNav == null) {
            return;
        }

        Menu bottomMenu = bottomNav.getMenu();
        MenuItem inboxItem = bottomMenu.findItem(R.id.menuInbox);

        // Example: visible with inboxUnreadFlag false shows the item without its badge; hidden
        // always hides the badge.
        inboxItem.setVisible(isVisible);

        boolean showUnreadBadge = isVisible && inboxUnreadFlag;
        setInboxBadgeVisible(showUnreadBadge);
    }

    /**
     * Dismissing this dialog either moves on to the thanks dialog (if feedback was given) or
     * finishes the activity. The button handlers only record the feedback; the dismissal that
     * follows them shows the thanks dialog.
     */
    private void showPharmacyClosedDialog()
    {
        if (isFinishing()) {
            return;
        }

        if (appState == null) {
            return;
        }

        if (pharmacyClosedDialog != null && pharmacyClosedDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PharmacyCancelledDialog);
        builder.setTitle(R.string.pharmacy_closed_title);
        builder.setMessage(getString(R.string.pharmacy_closed_message, getPharmacyPhoneText()));

        // AlertDialog buttons dismiss the dialog after their click handler, so setFeedbackProvided
        // has already run when the dismiss listener checks it. A dismissal without pressing a
        // button finishes the activity.
        builder.setPositiveButton(R.string.liked_app_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                AnalyticsTracker.getInstance().trackUserAction(ActionName.FEEDBACK_LIKED);
                AppPreferences.setFeedbackProvided(appContext);
            }
        });
        builder.setNegativeButton(R.string.disliked_app_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AnalyticsTracker.getInstance().trackUserAction(ActionName.FEEDBACK_DISLIKED);
                AppPreferences.setFeedbackProvided(appContext);
            }
        });

        pharmacyClosedDialog = builder.create();
        pharmacyClosedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                pharmacyClosedDialog = null;

                if (AppPreferences.hasFeedbackBeenProvided(appContext)) {
                    showThanksDialog();
                }
                else {
                    MainActivity.this.finish();
                }
            }
        });

        pharmacyClosedDialog.show();
    }

    /**
     * Informational version of the closed-pharmacy dialog, with no buttons; any dismissal finishes
     * the activity. The showing check passes when it is called from the previous dialog's dismiss
     * listener, because that listener nulls the field first.
     */
    private void showThanksDialog()
    {
        if (isFinishing()) {
            return;
        }

        if (appState == null) {
            return;
        }

        if (pharmacyClosedDialog != null && pharmacyClosedDialog.isShowing()) {
            return;
        }

        String dialogMsg = getString(R.string.pharmacy_closed_message_with_thank_you,
                                     getPharmacyPhoneText(),
                                     getString(R.string.thanks_for_feedback_button));
        // The message combines the phone text and the thanks string into HTML, so it is passed
        // through Html.fromHtml before display.
        Spanned content = Html.fromHtml(dialogMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.PharmacyCancelledDialog);
        builder.setTitle(R.string.pharmacy_closed_title);
        builder.setMessage(content);
        pharmacyClosedDialog = builder.create();

        pharmacyClosedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                pharmacyClosedDialog = null;
                MainActivity.this.finish();
            }
        });

        pharmacyClosedDialog.show();
    }
}
