/*
 * Each page keeps the loader result in refillState and receives it through onRefillLoaded, but
 * only when the result is not null. The host activity calls hasValidInput when the user leaves the
 * page. showErrorMessage forwards to the host when the host is a RefillErrorHandler.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.data.PharmacyState;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;

/**
 * Base for the guest refill pages; each loads the shared PharmacyState and reports whether its
 * own input lets the user move on.
 */
public abstract class GuestRefillFragment extends Fragment {

    /**
     * Application context taken in onAttach; it outlives the activity and is what the loader is
     * built with.
     */
    protected Context context;
    protected PharmacyState refillState;

    protected abstract void onRefillLoaded(PharmacyState refill);
    public abstract boolean hasValidInput();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Id 0 here belongs to the fragment's own LoaderManager, separate from the activity's
        // loader 0.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyState>() {
            @NonNull
            @Override
            public Loader<PharmacyState> onCreateLoader(int i, @Nullable Bundle bundle) {
                return new GuestRefillLoader(context);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<PharmacyState> loader, PharmacyState guestRefill) {

                // A null result still clears refillState, but onRefillLoaded is skipped.
                refillState = guestRefill;
                if (refillState == null) {
                    return;
                }

                onRefillLoaded(refillState);

            }

            @Override
            public void onLoaderReset(@NonNull Loader<PharmacyState> loader) {

            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context.getApplicationContext();
    }

    protected void showErrorMessage(int messageResId) {

        FragmentActivity activity = getActivity();

        // Hosts that are not a RefillErrorHandler drop the message.
        if (activity instanceof RefillErrorHandler) {
            ((RefillErrorHandler) activity).showErrorMessage(messageResId);
        }

    }
}
