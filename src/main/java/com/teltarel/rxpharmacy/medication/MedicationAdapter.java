/*
 * Flattens profile groups into a single row list and shows it in a RecyclerView with two view
 * types. setItems rebuilds the rows, and the view type and stable id of each row follow from its
 * class. MedicationViewHolder binds a MedicationItem and handles taps. In a selectable row, a tap
 * writes isChecked back to the item and reports the change to a RefillActionListener context. In
 * any other row, a tap opens UpdateMedicationActivity.
 */
package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.model.MedicationItem;
import com.teltarel.rxpharmacy.model.MedicationGroup;
import com.teltarel.rxpharmacy.refill.RefillActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Medications grouped by profile, as built by MedicationItemFactory. Rows built for a refill
 * (isSelectable) carry a check box that reports to the host's RefillActionListener; other rows
 * open the medication editor.
 */
public class MedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types that getItemViewType returns and onCreateViewHolder maps to a layout.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_MEDICATION = 1;

    // Group rows hold a MedicationGroup, medication rows a MedicationItem.
    private final List<Object> rows = new ArrayList<>();

    public MedicationAdapter() {
        // With stable ids, RecyclerView can keep matching holders across notifyDataSetChanged; the
        // ids come from getItemId.
        setHasStableIds(true);
    }

    public void setItems(List<MedicationGroup> groups) {
        rows.clear();
        // A null list leaves no rows at all.
        if (groups != null) {
            for (MedicationGroup group : groups) {
                rows.add(group);
                // Example: group P1 with m1 and m2, then group P2 with m3, gives the rows P1, m1,
                // m2, P2, m3, with headers at positions 0 and 3.
                rows.addAll(group.medications);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof MedicationGroup ? TYPE_GROUP : TYPE_MEDICATION;
    }

    @Override
    public long getItemId(int position) {
        Object row = rows.get(position);
        // The prefix keeps a profile id and a medication id with the same text apart. The String
        // hashCode is then widened to a long id.
        String key = row instanceof MedicationGroup
                ? "profile:" + ((MedicationGroup) row).profileId
                : "medication:" + ((MedicationItem) row).medication.getId();
        return key.hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GROUP) {
            return new GroupViewHolder(inflater.inflate(R.layout.medication_group_item, parent, false));
        }
        return new MedicationViewHolder(inflater.inflate(R.layout.medication_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // Dispatches on the holder's class, which onCreateViewHolder chose from the row's view
        // type.
        if (holder instanceof GroupViewHolder) {
            ((GroupViewHolder) holder).title.setText(((MedicationGroup) row).profileName);
        } else {
            ((MedicationViewHolder) holder).bind((MedicationItem) row);
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        GroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.group_title);
        }
    }

    static class MedicationViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final TextView nameText;
        private final TextView rxNumberText;
        private final TextView refillsText;
        private final TextView lastRefillText;
        /**
         * Set in bind, so taps on a holder that was never bound are ignored.
         */
        private MedicationItem item;

        MedicationViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.medication_check);
            nameText = itemView.findViewById(R.id.medication_name);
            rxNumberText = itemView.findViewById(R.id.medication_rx_number);
            refillsText = itemView.findViewById(R.id.medication_refills);
            lastRefillText = itemView.findViewById(R.id.medication_last_refill);

            // This is a click listener rather than a checked-change listener, so setChecked in
            // bind does not report a change.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChecked(checkBox.isChecked());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }

                    if (item.isSelectable) {
                        // In a selectable row, a tap anywhere toggles the box and reports exactly
                        // as a tap on the box would.
                        checkBox.toggle();
                        onChecked(checkBox.isChecked());
                    } else if (v.getContext() instanceof Activity) {
                        // A context that is not an Activity cannot start the editor, so the tap
                        // then does nothing.
                        UpdateMedicationActivity.start((Activity) v.getContext(), item.medication, true);
                    }
                }
            });
        }

        private void onChecked(boolean checked) {
            if (item == null) {
                return;
            }

            // The state is stored on the item so that a recycled or rebound row shows the same
            // check.
            item.isChecked = checked;
            Context context = itemView.getContext();
            // Hosts that do not implement RefillActionListener keep only the item's own state.
            if (!(context instanceof RefillActionListener)) {
                return;
            }

            RefillActionListener listener = (RefillActionListener) context;
            if (checked) {
                listener.onPrescriptionAdded(item.medication);
            } else {
                listener.onPrescriptionRemoved(item.medication);
            }
        }

        void bind(MedicationItem item) {
            this.item = item;
            Context context = itemView.getContext();
            Medication medication = item.medication;

            checkBox.setVisibility(item.isSelectable ? View.VISIBLE : View.GONE);
            // The check state is reset from the item on every bind because holders are reused.
            checkBox.setChecked(item.isChecked);
            nameText.setText(item.displayName);
            rxNumberText.setText(medication.getRxNumber());
            rxNumberText.setVisibility(TextUtils.isEmpty(medication.getRxNumber()) ? View.GONE : View.VISIBLE);
            refillsText.setText(item.refillsText);
            refillsText.setVisibility(item.hasRefills ? View.VISIBLE : View.GONE);

            // The date is shown only when the flag is set and the time is present; it is formatted
            // by CollectionUtils.formatDate inside the last_refill_message string.
            boolean hasLastRefill = item.hasLastRefill && item.lastRefillMillis != null;
            lastRefillText.setVisibility(hasLastRefill ? View.VISIBLE : View.GONE);
            if (hasLastRefill) {
                lastRefillText.setText(context.getString(R.string.last_refill_message,
                        CollectionUtils.formatDate(context, item.lastRefillMillis)));
            }
        }
    }
}
