package com.teltarel.rxpharmacy.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.teltarel.rxpharmacy.common.AddItemMarker;

import java.util.Collection;

/**
 * Spinner adapter over mixed entries (data items and markers) that shows each entry by a label.
 */
public abstract class LabelAdapter extends ArrayAdapter<Object> {

    public LabelAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    protected abstract String getLabel(Object item);

    /**
     * The items followed by an "add" marker. Without items the marker would be selected at once,
     * so a prompt stands first then.
     */
    protected void setItemsAndMarker(Collection<?> items, @StringRes int promptRes) {
        // Notifying is off while the list is rebuilt, so the spinner sees one change instead of
        // one per call.
        setNotifyOnChange(false);
        clear();
        if (items != null) {
            addAll(items);
        }
        if (getCount() == 0) {
            add(getContext().getString(promptRes));
        }
        add(new AddItemMarker());
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // By default the view shows toString. The label replaces it so that markers and data items
        // read properly.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getLabel(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getLabel(getItem(position)));
        return view;
    }
}
