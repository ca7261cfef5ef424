/*
 * Binds one refill result Notification into a row. bind takes the Rx number and name from the
 * Medication payload, maps the status to an icon, tint and message colour, and maps the message
 * code to a string. It works out the per-row editable flag and passes it to the subclass hook
 * setEditable before any text is written, then calls onBindText. Every bind sets the visibility of
 * the name, icon and message views again, so a recycled holder does not show its previous item's
 * state.
 */
package com.teltarel.rxpharmacy.refill;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.Medication;
import com.teltarel.rxpharmacy.data.Notification;

/**
 * Renders one refill result: the Rx number, name, a status icon and tint chosen from getStatus,
 * and a message chosen from getMessageCode.
 */
public abstract class MedicationViewHolder extends RecyclerView.ViewHolder {

    private TextView rxNumberView;
    private TextView rxNameView;
    private TextView messageView;
    private ImageView iconView;
    /**
     * Reassigned on every bind, including to null; the editable subclass reads it when the row is
     * tapped.
     */
    protected Notification refillItem;
    /**
     * The item's root view, kept so subclasses can handle clicks on the whole row.
     */
    protected View rowView;

    public MedicationViewHolder(View itemView) {
        super(itemView);

        rowView = itemView;
        iconView = itemView.findViewById(R.id.icon);
        rxNumberView = itemView.findViewById(R.id.rx_number);
        rxNameView = itemView.findViewById(R.id.rx_name);
        messageView = itemView.findViewById(R.id.message);
    }

    protected abstract void setEditable(boolean editable);

    /**
     * Empty hook that runs after the Rx text views are set; subclasses can override it to use the
     * same values.
     */
    protected void onBindText(String rxNumber, String rxName) {

    }

    public void bind(Notification item, boolean editable) {
        // Defaults for a null item: no message, no icon, dark grey text and null Rx text. This
        // leaves the row blank with the name and message gone and the icon invisible.
        int messageId = 0;
        int textColor = 0xFF323232;
        int iconId = 0;
        int iconTint = 0;
        String rxNumber = null;
        String rxName = null;

        refillItem = item;
        if (item != null) {
            final Medication medication = item.getPayload();
            if (medication != null) {
                rxNumber = medication.getRxNumber();
                rxName = medication.getRxName();
            }

            Integer status = item.getStatus();
            // A row is editable only when the adapter allows editing and this result is severe.
            // For example, an editable list holding a non-severe result gives false, so no click
            // listener is attached.
            editable = (editable && item.isSevere());
            iconId = iconForStatus(status);
            // Tint and colour are looked up only when an icon exists, so iconTint stays 0 for a
            // null status.
            if (iconId > 0) {
                iconTint = iconTintForStatus(status);
                textColor = textColorForStatus(status);
            }

            // The message uses getMessageCode, a different field from the status used for the icon.
            // Unknown values fall back to a generic "try again" string rather than 0.
            messageId = messageForCode(item.getMessageCode());
        }
        else {
            // Without an item there is nothing to edit, so the row is not clickable.
            editable = false;
        }
        setEditable(editable);
        rxNumberView.setText(rxNumber);
        rxNameView.setText(rxName);
        onBindText(rxNumber, rxName);
        rxNameView.setVisibility(TextUtils.isEmpty(rxName) ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the icon's space in the layout, unlike the name and message views, which
        // use GONE and collapse.
        iconView.setVisibility(iconId > 0 ? View.VISIBLE : View.INVISIBLE);
        messageView.setVisibility(messageId > 0 ? View.VISIBLE : View.GONE);

        if (iconId > 0) {
            iconView.setImageResource(iconId);
            // The tint is applied as a colour filter. For example, status 1001 draws the
            // check-circle drawable in 0xFF388E3C.
            iconView.setColorFilter(iconTint);
        }

        if (messageId > 0) {
            messageView.setText(messageId);
            messageView.setTextColor(textColor);
        }
    }

    // 1001 marks success, 1002 information, 1101-1103 rejection; any other code is a warning.
    private int iconForStatus(Integer code) {
        // A null status returns 0, which bind treats as no icon. Every non-null status gets a
        // drawable, with the exclamation icon as the fallback.
        if (code == null) { return 0; }

        switch (code) {
            case 1001: return R.drawable.vector_icon_check_circle_black;
            case 1002: return R.drawable.vector_icon_info_black;
            case 1101:
            case 1102:
            case 1103: return R.drawable.vector_icon_cancel_black;
        }
        return R.drawable.vector_icon_exclamation_black;
    }

    private int iconTintForStatus(Integer code) {
        // Status 1002 is not listed here, so it falls back to the yellow default tint, while
        // textColorForStatus gives 1002 its own colour.
        if (code == null) { return 0xFFFBC02D; }

        switch (code) {
            case 1001: return 0xFF388E3C;
            case 1101:
            case 1102:
            case 1103: return 0xFFD32F2F;
        }
        return 0xFFFBC02D;
    }

    private int textColorForStatus(Integer code) {
        // Unlisted statuses keep the same dark grey as bind's default, so only 1001, 1002 and 1101
        // to 1103 change the message colour.
        if (code == null) { return 0xFF323232; }

        switch (code) {
            case 1001: return 0xFF388E3C;
            case 1002:
                return 0xFFE5B029;
            case 1101:
            case 1102:
            case 1103:
                return 0xFFD32F2F;
        }
        return 0xFF323232;
    }

    /**
     * Maps a result's message code to its user message. Any code not listed returns
     * unknown_error_try_again, so the result is never 0.
     */
    private int messageForCode(int code) {
        // Some codes share a string: 500 and 501 both give the success message, and 560 and 561
        // both give the unreachable-pharmacy message.
        switch (code) {

            case 550:
                return R.string.refill_message_code_email_update;

            case 500:
            case 501:
                return R.string.refill_message_code_success;

            case 502:
                return R.string.refill_message_code_already_in_queue;

            case 503:
                return R.string.refill_message_code_being_filled;

            case 510:
                return R.string.refill_message_code_filled;

            case 508:
                return R.string.refill_message_code_already_picked_up;

            case 509:
                return R.string.refill_message_code_already_delivered;

            case 504:
                return R.string.refill_message_code_ready_for_pickup;

            case 505:
                return R.string.refill_message_code_ready_for_delivery;

            case 506:
                return R.string.refill_message_code_on_delivery_vehicle;

            case 507:
                return R.string.refill_message_code_ready_for_mail;

            case 523:
                return R.string.refill_message_code_doctor_approval;

            case 524:
                return R.string.refill_message_code_doctor_contact;

            case 525:
                return R.string.refill_message_code_verify_insurance;

            case 521:
                return R.string.refill_message_code_rx_number_expired;

            case 526:
                return R.string.refill_message_code_rx_number_on_hold;

            case 530:
                return R.string.refill_message_code_rx_number_not_found;

            case 569:
                return R.string.refill_message_code_prescription_not_active;

            case 527:
                return R.string.refill_message_code_partial_fill;

            case 528:
                return R.string.refill_message_code_out_of_stock;

            case 529:
                return R.string.refill_message_code_special_order;

            case 541:
                return R.string.refill_message_code_transferred;

            case 542:
                return R.string.refill_message_code_deleted;

            case 545:
                return R.string.refill_message_code_doctor_reject;

            case 520:
                return R.string.refill_message_code_too_soon;

            case 522:
                return R.string.refill_message_code_no_refills_available;

            case 543:
                return R.string.refill_message_code_verify_personal_info;

            case 544:
                return R.string.refill_message_code_address_not_found;

            case 540:
                return R.string.refill_message_code_no_online;

            case 560:
            case 561:
                return R.string.refill_message_code_unable_to_reach_pharmacy;

            case 564:
                return R.string.refill_message_code_unable_to_reach_pharmacy_try_again;
        }

        return R.string.unknown_error_try_again;
    }


}
