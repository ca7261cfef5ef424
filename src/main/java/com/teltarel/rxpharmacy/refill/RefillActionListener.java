/*
 * Callbacks that report a medication being added to or removed from a refill.
 */
package com.teltarel.rxpharmacy.refill;

import com.teltarel.rxpharmacy.data.Medication;

public interface RefillActionListener {
    void onPrescriptionAdded(Medication item);
    void onPrescriptionRemoved(Medication item);
}
