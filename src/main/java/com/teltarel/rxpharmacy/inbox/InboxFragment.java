/*
 * Two loaders drive the screen. Loader 0 reads the account and profiles and picks the profile to
 * show; when that pick changes, it resets paging, restarts loader 1 on the profile's conversations
 * and fetches the first page. Fetched pages reach the list through loader 1's cursor, not through
 * the response listener. Paging, the in-flight flag and the consent flag are fields shared by the
 * scroll listener, the response callbacks and the consent dialog.
 */
package com.teltarel.rxpharmacy.inbox;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.data.PatientProfile;
import com.teltarel.rxpharmacy.db.loader.ConversationListLoader;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.network.BaseJsonRequest;
import com.teltarel.rxpharmacy.network.GetConversationsRequest;
import com.teltarel.rxpharmacy.network.MessageConsentRequest;
import com.teltarel.rxpharmacy.network.RxRequestQueue;

import java.util.ArrayList;

/**
 * The conversations of one profile, fetched a page at a time as the user scrolls to the end of
 * the list. The id given is the profile whose inbox is shown; an id that names no profile shows
 * the first profile of the account.
 */
public class InboxFragment extends Fragment {

    /**
     * isLastPageReached treats this as the number of conversations one response holds.
     */
    private static final int PAGE_ITEMS = 10;

    private Context appContext;

    private String requestedId;
    private Account account;
    private PatientProfile profile;

    private InboxPaging paging;
    /**
     * Scroll events keep firing while the end is in view; this flag lets only one page request run
     * at a time.
     */
    private boolean fetchInProgress;
    /**
     * Set on the first prompt and never reset, so the dialog shows at most once per fragment
     * instance.
     */
    private boolean consentAsked;

    private ConversationAdapter adapter;
    private RecyclerView conversationList;
    private View emptyState;
    private View loadingSpinner;

    /**
     * Stores its argument as the requested profile id; either setter takes effect only when loader
     * 0 next delivers and findProfile runs.
     */
    public void setAccountId(String accountId) {
        setProfileId(accountId);
    }

    public void setProfileId(String profileId) {
        this.requestedId = profileId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);

        conversationList = rootView.findViewById(R.id.conversation_list);
        emptyState = rootView.findViewById(R.id.empty_state);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);

        adapter = new ConversationAdapter();
        conversationList.setAdapter(adapter);

        // The next page is asked for whenever the end of the list is in view.
        conversationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the last row is fully visible, including a
                // list too short to scroll; the guards in fetchNextPage drop the repeats.
                if (!recyclerView.canScrollVertically(1)) {
                    fetchNextPage();
                }
            }
        });

        rootView.findViewById(R.id.new_conversation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewConversation();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<AccountLoadResult> loader, AccountLoadResult data) {
                // A null result leaves the current account, profile and list untouched.
                if (data == null) {
                    return;
                }

                account = data.getAccount();
                PatientProfile selected = findProfile(data.getPatientProfiles());
                String selectedId = selected == null ? null : selected.getId();
                String currentId = profile == null ? null : profile.getId();
                profile = selected;

                // A new profile starts again from the first page with its own conversations.
                if (selectedId != null && !selectedId.equals(currentId)) {
                    paging = new InboxPaging();
                    // restartLoader replaces a loader already bound to the previous profile.
                    // profile was assigned above, so onCreateLoader reads the new id.
                    getLoaderManager().restartLoader(1, null, conversationCallbacks);
                    fetchNextPage();
                }
            }

            @Override
            public void onLoaderReset(Loader<AccountLoadResult> loader) {}
        });
    }

    /**
     * Created as a field initializer, so it exists before onActivityCreated restarts loader 1 with
     * it.
     */
    private LoaderManager.LoaderCallbacks<Cursor> conversationCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ConversationListLoader(appContext, profile == null ? null : profile.getId());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // After the new cursor arrives, updateVisibility shows the empty state only if no
            // request is loading.
            adapter.swapCursor(data);
            updateVisibility();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    };

    /**
     * Returns the profile whose id equals requestedId, else the first entry; a null or empty list
     * gives null. Example: requestedId null with profiles [A, B] returns A.
     */
    private PatientProfile findProfile(ArrayList<PatientProfile> profiles) {
        if (profiles == null || profiles.isEmpty()) {
            return null;
        }

        for (PatientProfile candidate : profiles) {
            if (candidate != null && !TextUtils.isEmpty(requestedId) && requestedId.equals(candidate.getId())) {
                return candidate;
            }
        }

        return profiles.get(0);
    }

    /**
     * A page that came back short was the last one: once fewer conversations are listed than the
     * pages fetched so far can hold, no further page is asked for.
     */
    private boolean isLastPageReached() {
        // getPage is the next page to ask for, so one less is the number of pages already fetched.
        // Example: after two successful pages getPage is 3, fetchedPages is 2, and fewer than 20
        // listed rows means page two came back short. Before any fetch, fetchedPages is 0 and the
        // result is false.
        int fetchedPages = paging.getPage() - 1;
        return fetchedPages > 0 && adapter.getItemCount() < fetchedPages * PAGE_ITEMS;
    }

    private void fetchNextPage() {
        FragmentActivity activity = getActivity();
        // Stays quiet until loader 0 has supplied an account and a profile and created paging.
        if (activity == null || account == null || profile == null || paging == null) {
            return;
        }

        if (fetchInProgress || isLastPageReached()) {
            return;
        }

        // Set before queuing and cleared in both callbacks, so at most one page request is
        // pending.
        fetchInProgress = true;
        loadingSpinner.setVisibility(View.VISIBLE);

        GetConversationsRequest request = new GetConversationsRequest(appContext, account, profile, paging,
                new BaseJsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        fetchInProgress = false;
                        hideLoading();
                    }

                    @Override
                    public void onResponse(Void response) {
                        fetchInProgress = false;
                        hideLoading();
                        // The request has stored the profile's message consent on it.
                        if (!profile.hasConsent()) {
                            askForConsent();
                        }
                    }
                });

        RxRequestQueue.getInstance().addRequest(appContext, request);
    }

    /**
     * Unread counts and messaging stay off until the user allows messages; asked once per screen.
     */
    private void askForConsent() {
        final FragmentActivity activity = getActivity();
        if (activity == null || consentAsked) {
            return;
        }
        // Marked before the dialog shows, so cancelling still counts as asked.
        consentAsked = true;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.inbox_consent_title)
                .setMessage(R.string.inbox_consent_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.inbox_consent_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageConsentRequest request = new MessageConsentRequest(activity, account,
                                account.getPharmacyId(), new BaseJsonRequest.ResponseListener<Void>() {
                            @Override
                            public void onError(VolleyError error) {}

                            @Override
                            public void onResponse(Void response) {
                                // The first page again brings the consent back with it.
                                paging = new InboxPaging();
                                fetchNextPage();
                            }
                        });
                        RxRequestQueue.getInstance().addRequest(appContext, request);
                    }
                })
                .show();
    }

    private void hideLoading() {
        loadingSpinner.setVisibility(View.GONE);
        updateVisibility();
    }

    /**
     * The empty state shows only when nothing is loading and the adapter has no rows, so a first
     * fetch shows the spinner rather than the empty message.
     */
    private void updateVisibility() {
        boolean loading = loadingSpinner.getVisibility() == View.VISIBLE;
        emptyState.setVisibility(!loading && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Messaging needs a verified phone number on the profile, so an unverified profile is sent to
     * verify it first.
     */
    private void openNewConversation() {
        FragmentActivity activity = getActivity();
        if (activity == null || profile == null) {
            return;
        }

        // A missing number and an unverified one both go to the phone screen with the profile id
        // instead of opening a conversation.
        if (TextUtils.isEmpty(profile.getPhoneNumber()) || !profile.isPhoneVerified()) {
            ProfilePhoneActivity.start(activity, profile.getId());
            return;
        }

        CreateConversationActivity.start(activity, profile.getId());
    }
}
