/*
 * Row model for one medication in MedicationAdapter. The name and URL are fixed at construction;
 * the display flags, refill text and last refill time are public fields set afterwards. isChecked
 * changes when the user ticks the row.
 */
package com.teltarel.rxpharmacy.model;

import android.content.Context;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Medication;

public class MedicationItem {
    public final Medication medication;
    public final String displayName;
    public final String url;
    public boolean isSelectable = false;
    public boolean isEditable = false;
    public boolean hasRefills = false;
    public boolean hasLastRefill = false;
    public boolean hasRxName = false;
    public boolean isChecked = false;
    public Long lastRefillMillis;
    public String refillsText;

    public MedicationItem(Context context, Medication medication) {
        this.medication = medication;
        this.displayName = medication.getName();
        this.url = CollectionUtils.getUrl(context.getApplicationContext(), medication);
    }
}
