/*
 * Lists the account's medications in groups, on top of BaseEmptyStateFragment, whose resource
 * hooks supply the empty-state texts, icon and action button. That button targets
 * AddMedicationActivity. When the base class reports loaded account data, the groups are built
 * inside a Callable handed to RxHelper.subscribeCallable. A Consumer then puts them into the
 * adapter and refreshes the UI. The adapter is created in createAdapter and kept in a field so the
 * Consumer can reach it.
 */
package com.teltarel.rxpharmacy.medication;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseEmptyStateFragment;
import com.teltarel.rxpharmacy.data.Account;
import com.teltarel.rxpharmacy.data.AccountLoadResult;
import com.teltarel.rxpharmacy.model.MedicationGroup;
import com.teltarel.rxpharmacy.rx.RxHelper;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

/**
 * List of the account's medications. Items are built on a callable through RxHelper and handed to
 * medicationAdapter.
 */
public class HealthFragment extends BaseEmptyStateFragment
{
    /**
     * The same instance returned from createAdapter; null until that runs.
     */
    private MedicationAdapter medicationAdapter;

    private List<MedicationGroup> loadMedications( final AccountLoadResult accountResult )
    {
        // The rows are not built for a refill, so they carry no check box and open the
        // medication editor.
        return MedicationItemFactory.buildAllMedications( this.context, accountResult, false );
    }

    private void subscribeMedications( final AccountLoadResult accountResult )
    {
        Callable<List<MedicationGroup>> callback = medicationsCallable( accountResult );
        // The account is captured when subscribing, so updateUi receives the account current at
        // that moment, not the one current when the result arrives.
        Consumer<List<MedicationGroup>> observer = medicationsObserver( this.userAccount );
        // Where the callable and the consumer run is decided by RxHelper.
        RxHelper.subscribeCallable( callback, observer );
    }

    private Callable<List<MedicationGroup>> medicationsCallable( final AccountLoadResult accountResult )
    {
        return new Callable<List<MedicationGroup>>()
        {
            @Override
            public List<MedicationGroup> call()
            {
                return loadMedications( accountResult );
            }
        };
    }

    private Consumer<List<MedicationGroup>> medicationsObserver( final Account account )
    {
        return new Consumer<List<MedicationGroup>>()
        {
            @Override
            public void accept( List<MedicationGroup> result )
            {
                // medicationAdapter is set in createAdapter, so that must run before any result is
                // delivered.
                medicationAdapter.setItems( result );
                // Items are set before updateUi is called, so the refresh follows the new list.
                updateUi( account );
            }
        };

    }

    @Override
    protected Class<?> getTargetActivity()
    {
        // The add form is the activity the base class is given as its target.
        return AddMedicationActivity.class;
    }

    @Override
    protected void onDataLoaded( final AccountLoadResult result )
    {
        // Each load starts a fresh build and subscription, and its result replaces the adapter's
        // items.
        subscribeMedications( result );
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Without this the fragment would not take part in the host's options menu.
        setHasOptionsMenu( true );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SnowplowAnalyticsTracker.getInstance().trackPageView( TrackingEvents.PageName.PAGE_MEDICATIONS );
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        this.medicationAdapter = new MedicationAdapter();
        // Returned to the base class and also kept here so results can be pushed into it.
        return this.medicationAdapter;
    }

    @Override
    protected int getHeaderTitleRes()
    {
        return R.string.health_empty_state_title;
    }

    @Override
    protected int getEmptyTitleRes()
    {
        return R.string.health_guest_state_message;
    }

    @Override
    protected int getEmptyMessageRes()
    {
        return R.string.health_empty_state_subtitle;
    }

    @Override
    protected int getIconRes()
    {
        return R.drawable.vector_icon_pills_black;
    }

    @Override
    protected int getActionTextRes()
    {
        return R.string.health_empty_state_add_button_text;
    }
}
