/*
 * Base fragment for a list screen that switches between a RecyclerView and an empty-state panel
 * with an icon, a message and an action button. Subclasses supply the resources, the adapter, the
 * activity to open and onDataLoaded. onCreateView inflates the layout, binds the views and
 * attaches the adapter. onActivityCreated then starts loader 0. For each non-null result it tints
 * the views, stores the account, lets the subclass fill its data, and calls updateUi, which
 * derives every visibility from the adapter's item count and the sign-in state.
 */
package com.teltarel.rxpharmacy.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class BaseEmptyStateFragment extends Fragment {
    protected RecyclerView recyclerView;
    protected FloatingActionButton addButton;
    protected TextView messageView;
    protected TextView subtitleView;
    protected AccountLoadResult accountData;
    protected Account userAccount;
    protected View loadingSpinner;
    protected MaterialButton actionButton;
    protected Context context;

    private View emptyStateView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private AppCompatImageView iconView;


    /**
     * True only when the user is not signed in and the subclass requires an account. Overriding
     * isAccountRequired to return false makes this always false.
     */
    private boolean needsSignIn(Account account) {
        return !CollectionUtils.isSignedIn(account) && isAccountRequired();
    }

    protected abstract int getHeaderTitleRes();

    protected abstract int getEmptyTitleRes();

    protected abstract int getEmptyMessageRes();

    /**
     * An empty string keeps the subtitle hidden even when there are results.
     */
    protected String getSubtitleText() {
        return "";
    }

    protected int getSignInTextRes() {
        return R.string.sign_in;
    }

    protected abstract int getIconRes();

    protected boolean shouldShowAddButton() {
        return true;
    }

    protected boolean isAccountRequired() {
        return true;
    }

    protected abstract int getActionTextRes();

    protected abstract Class<?> getTargetActivity();

    /**
     * Reads userAccount, which stays null until the first load finishes.
     */
    private void onActionClicked() {
        if (needsSignIn(userAccount)) {
            RegistrationActivity.start(getActivity());
        } else {
            openTargetActivity();
        }
    }

    /**
     * getActivity() is null when the fragment is detached, and then the click does nothing.
     */
    private void openTargetActivity() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, getTargetActivity());
        activity.startActivity(intent);
    }

    /**
     * Needs the views bound in onCreateView. A null primary color leaves the layout's own tints in
     * place, and the later call from onLoadFinished can apply the color once it is known.
     */
    private void applyTint() {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();

        if (primaryColor == null) {
            return;
        }

        iconView.setImageTintList(ColorStateList.valueOf(primaryColor));
        actionButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        addButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
    }

    /**
     * Example: 3 items, signed in, add button allowed gives the list and add button visible and
     * the empty panel gone. Signed out with an account required shows the empty panel with the
     * sign-in title and sign-in label, even when the adapter holds items. Relies on the adapter
     * created in onCreateView.
     */
    protected void updateUi(Account account) {
        final boolean needsSignIn = needsSignIn(account);
        final boolean hasResults = adapter.getItemCount() > 0 && !needsSignIn;
        final int addFabVisibility = hasResults && shouldShowAddButton() ? View.VISIBLE : View.GONE;
        final int emptyViewVisibility = !hasResults ? View.VISIBLE : View.GONE;
        final int subtitleVisibility = hasResults && !TextUtils.isEmpty(getSubtitleText()) ? View.VISIBLE : View.GONE;
        final int recyclerVisibility = !hasResults ? View.GONE : View.VISIBLE;
        // When sign-in is needed, the empty-title resource is shown in the message view in place
        // of the empty message.
        final int messageId = needsSignIn ? getEmptyTitleRes() : getEmptyMessageRes();
        final int actionTextId = needsSignIn ? getSignInTextRes() : getActionTextRes();

        subtitleView.setVisibility(subtitleVisibility);
        messageView.setText(messageId);
        emptyStateView.setVisibility(emptyViewVisibility);
        addButton.setVisibility(addFabVisibility);
        recyclerView.setVisibility(recyclerVisibility);
        subtitleView.setText(getSubtitleText());
        actionButton.setText(actionTextId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is reused by initLoader, so a recreated fragment gets the existing loader.
        // The loader uses the application context stored in onAttach.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<AccountLoadResult>() {
            @NonNull
            @Override
            public Loader<AccountLoadResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new RxDataLoader(context);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<AccountLoadResult> loader, AccountLoadResult data) {
                accountData = data;

                // A null result stops here, so the views and the earlier userAccount stay
                // unchanged.
                if (accountData == null) {
                    return;
                }

                applyTint();

                userAccount = accountData.getAccount();

                // onDataLoaded runs before updateUi, so the item count that updateUi reads already
                // reflects the new data.
                onDataLoaded(accountData);
                updateUi(userAccount);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<AccountLoadResult> loader) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the application context rather than the activity, and the loader is built from it.
        this.context = context.getApplicationContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_updated_feature_landing, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        subtitleView = view.findViewById(R.id.screenSubTitle);
        actionButton = view.findViewById(R.id.emptyStateButton);
        addButton = view.findViewById(R.id.add_button);
        emptyStateView = view.findViewById(R.id.empty_state);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        iconView = view.findViewById(R.id.icon);
        messageView = view.findViewById(R.id.message);
        TextView headerView = view.findViewById(R.id.header);

        headerView.setText(getHeaderTitleRes());

        final int iconRes = getIconRes();

        // 0 means no icon, and the icon view then keeps the visibility set in the layout.
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }

        applyTint();
        adapter = createAdapter();
        // setHasStableIds must come before setAdapter, because RecyclerView.Adapter throws once
        // observers are registered.
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionClicked();
            }
        });

        // Skips the sign-in check. The button is visible only when there are results, and that
        // already requires that sign-in is not needed.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTargetActivity();
            }
        });

        return view;
    }

    protected abstract void onDataLoaded(AccountLoadResult accountData);

    protected abstract RecyclerView.Adapter createAdapter();
}
