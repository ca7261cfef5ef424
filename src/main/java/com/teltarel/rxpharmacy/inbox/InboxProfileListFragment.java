/*
 * Lists the account's patient profiles in a RecyclerView, or shows an empty state whose button
 * leads to adding a profile or to sign-in. onCreateView inflates the layout, binds the views,
 * creates the adapter and clears the inboxOpened flag. onActivityCreated then starts loader 0 with
 * an RxDataLoader. Each non-null result re-tints the views, may launch InboxActivity once, stores
 * the account, fills the adapter and recomputes which views are visible. The loader gets the
 * application context captured in onAttach rather than the activity.
 */
package com.teltarel.rxpharmacy.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.ThemeColors;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;
import com.google.android.material.button.MaterialButton;

public class InboxProfileListFragment extends Fragment {

    /**
     * Set in onAttach; onCreateLoader passes it to RxDataLoader.
     */
    private Context appContext;

    /**
     * Null until the first load result arrives; hasAccount on this value chooses between the
     * logged-in and guest variants in updateVisibility and in the empty-state button.
     */
    private Account account;
    /**
     * Guards the InboxActivity launch so that repeated loader deliveries for the same view start
     * it at most once; onCreateView resets it to false.
     */
    private boolean inboxOpened;

    private ProfileListAdapter listAdapter;

    private RecyclerView profileList;
    private View emptyStateView;
    private AppCompatImageView iconView;
    private MaterialButton emptyStateButton;
    private TextView messageText;

    /**
     * Must run before applyThemeTint and updateVisibility, which use these fields. A null root
     * returns early and leaves every view field null.
     */
    private void bindViews(View rootView) {
        if (rootView == null) {
            return;
        }

        profileList = rootView.findViewById(R.id.recycler_view);
        emptyStateView = rootView.findViewById(R.id.empty_state);
        iconView = rootView.findViewById(R.id.icon);
        messageText = rootView.findViewById(R.id.message);

        emptyStateButton = rootView.findViewById(R.id.emptyStateButton);
        // The destination is chosen when the button is clicked, so it follows the account from the
        // latest load.
        emptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddProfileOrRegistration();
            }
        });
    }

    /**
     * With an account this opens AddProfileActivity; without one it opens registration. It does
     * nothing while the fragment is detached from an activity.
     */
    private void openAddProfileOrRegistration() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (CollectionUtils.hasAccount(account)) {
            Intent intent = new Intent(activity, AddProfileActivity.class);
            activity.startActivity(intent);
        }
        else {
            RegistrationActivity.start(getActivity());
        }
    }

    /**
     * A null primary color leaves the layout's own tints. This runs once when the view is created
     * and again on each load result, so a color that ThemeColors returns later is still applied.
     */
    private void applyThemeTint() {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (primaryColor == null) {
            return;
        }

        iconView.setImageTintList(ColorStateList.valueOf(primaryColor));
        emptyStateButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
    }

    /**
     * Example: logged in with 0 profiles shows the empty state (add-profile text and button) and
     * hides the list. Logged in with 3 profiles hides the empty state and shows the list. A guest
     * with 2 profiles sees both the list and the sign-in empty state, and a guest with 0 profiles
     * sees only the empty state.
     */
    protected void updateVisibility() {
        boolean isLoggedIn = CollectionUtils.hasAccount(account);

        // listAdapter is created in onCreateView, so this is valid only after the view exists.
        int profileCount = listAdapter.getItemCount();
        boolean hasProfiles = profileCount > 0;

        int emptyStateVisibility = (!hasProfiles || !isLoggedIn) ? View.VISIBLE : View.GONE;
        int listVisibility = hasProfiles ? View.VISIBLE : View.GONE;

        int emptyStateMsgResourceId = isLoggedIn ?
            R.string.inbox_profile_list_empty_state_message :
            R.string.inbox_profile_list_guest_state_message;
        int emptyStateButtonLabelId = isLoggedIn ?
            R.string.my_account_empty_state_add_button_text :
            R.string.sign_in;

        emptyStateView.setVisibility(emptyStateVisibility);
        profileList.setVisibility(listVisibility);
        messageText.setText(emptyStateMsgResourceId);
        emptyStateButton.setText(emptyStateButtonLabelId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the adapter and views exist when the
        // callbacks fire. initLoader reuses an existing loader 0 and can redeliver its last
        // result, which is why inboxOpened is needed.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {

            @Override
            public Loader<AccountLoadResult> onCreateLoader(int i, Bundle bundle) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult profileData) {
                // A null result leaves the account, the list and the visibility from the previous
                // delivery unchanged.
                if (profileData == null) {
                    return;
                }

                applyThemeTint();

                String profileId = CollectionUtils.getInboxProfileId(profileData);
                // Only a non-empty inbox profile id opens the inbox; the list is still updated
                // either way.
                if (!TextUtils.isEmpty(profileId)) {
                    FragmentActivity activity = getActivity();

                    // open the inbox only once per created view
                    if (!inboxOpened && activity != null) {
                        inboxOpened = true;
                        InboxActivity.start(activity, profileId);
                    }
                }

                // The account must be stored before updateVisibility, which reads it.
                account = profileData.getAccount();
                listAdapter.setProfiles(profileData.getPatientProfiles(), profileData.getCounts());
                updateVisibility();
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {}
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox_profile_list, container, false);
        bindViews(rootView);

        listAdapter = new ProfileListAdapter();
        profileList.setAdapter(listAdapter);

        applyThemeTint();
        // Lets a newly created view open the inbox again even if the fragment instance did so
        // before.
        inboxOpened = false;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page view is recorded on every resume, not only on first display.
        SnowplowAnalyticsTracker.getInstance().trackPageView(
            TrackingEvents.PageName.PAGE_INBOX_PROFILE_LIST
        );
    }
}
