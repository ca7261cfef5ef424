/*
 * Turns a medication row into an editable one. setEditable swaps a read-only container for one
 * holding an Rx number field and a name field, whose suggestions come from MedicationNameAdapter.
 * Edits are debounced: each text change records the row's current refillItem and restarts a 500 ms
 * timer. When the timer fires, the field's text is written to that item's Medication payload and
 * passed to GuestRefillManager.updateMedication. onBindText flushes a pending edit for a previous
 * item before it loads the new text.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.refill.MedicationViewHolder;

public class GuestMedicationViewHolder extends MedicationViewHolder {

    private View medicationContainer;
    private View editContainer;
    private EditText rxNumberEdit;
    private AutoCompleteTextView rxNameEdit;
    private MedicationNameAdapter rxNameAdapter;

    /**
     * One-shot 500 ms timers whose tick interval equals their length; only onFinish does any work.
     */
    private CountDownTimer rxNumberTimer;
    private CountDownTimer rxNameTimer;

    // The item each pending edit was typed for, which a rebinding of the row does not change.
    private Notification rxNumberItem;
    private Notification rxNameItem;

    public GuestMedicationViewHolder(View itemView) {
        super(itemView);

        medicationContainer = itemView.findViewById(R.id.medication_container);
        editContainer = itemView.findViewById(R.id.edit_medication_container);

        rxNumberEdit = itemView.findViewById(R.id.edit_rx_number);
        rxNameEdit = itemView.findViewById(R.id.edit_rx_name);
        rxNameAdapter = new MedicationNameAdapter(itemView.getContext());
        rxNameEdit.setAdapter(rxNameAdapter);

        rxNumberTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                // Nothing has been typed yet, or the item has no payload, so there is nothing to
                // save.
                if (rxNumberItem == null) {
                    return;
                }

                Medication rxItem = rxNumberItem.getPayload();
                if (rxItem == null) {
                    return;
                }

                // The text is read when the timer fires, not when it is typed, so after a burst of
                // typing only the latest value is saved.
                rxItem.setRxNumber(rxNumberEdit.getText().toString());
                GuestRefillManager.getInstance().updateMedication(rxItem);
            }
        };

        rxNameTimer = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if (rxNameItem == null) {
                    return;
                }

                Medication rxItem = rxNameItem.getPayload();
                if (rxItem == null) {
                    return;
                }

                rxItem.setRxName(rxNameEdit.getText().toString());
                GuestRefillManager.getInstance().updateMedication(rxItem);
            }
        };

        rxNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Example: typing "12" makes two changes; the second cancels the first timer, so
                // one save of "12" runs 500 ms after the last keystroke.
                rxNumberItem = refillItem;
                rxNumberTimer.cancel();
                rxNumberTimer.start();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rxNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                rxNameItem = refillItem;
                rxNameTimer.cancel();
                rxNameTimer.start();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    protected void setEditable(boolean isEditable) {
        // Exactly one of the two containers is visible at a time.
        medicationContainer.setVisibility(isEditable ? View.GONE : View.VISIBLE);
        editContainer.setVisibility(isEditable ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void onBindText(String rxNumber, String rxName) {
        super.onBindText(rxNumber, rxName);

        // An edit still waiting for the row's previous item is saved to that item now, before its
        // text is replaced.
        if (rxNumberItem != refillItem) {
            rxNumberTimer.cancel();
            // onFinish is called directly so the save runs now, using the field's text before
            // setText below replaces it; if no item is pending, it returns at once.
            rxNumberTimer.onFinish();
        }
        if (rxNameItem != refillItem) {
            rxNameTimer.cancel();
            rxNameTimer.onFinish();
        }

        // setText fires the text watchers, which point the pending item at the current refillItem
        // and restart the timer, so the bound text is saved back to that item 500 ms later.
        rxNumberEdit.setText(rxNumber);
        rxNameEdit.setText(rxName);

    }
}
