/*
 * Hosts the refill screen and relays add and remove callbacks to the RefillFragment in the
 * refill_frag container, through its addMedication or removeMedication.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.BaseToolbarActivity;
import com.teltarel.rxpharmacy.data.Medication;

public class RefillActivity extends BaseToolbarActivity implements RefillActionListener {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_refill;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.refills_title);
    }

    @Override
    public void onPrescriptionAdded(Medication item) {
        // The fragment is looked up on every call rather than cached. If it is missing or of
        // another type, the event is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.refill_frag);
        if (!(fragment instanceof RefillFragment)) {
            return;
        }

        ((RefillFragment)fragment).addMedication(item);
    }

    @Override
    public void onPrescriptionRemoved(Medication item) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.refill_frag);
        if (!(fragment instanceof RefillFragment)) {
            return;
        }

        ((RefillFragment)fragment).removeMedication(item);
    }
}
