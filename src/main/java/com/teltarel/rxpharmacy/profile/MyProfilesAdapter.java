/*
 * Shows the account's patient profiles in a RecyclerView, one row per profile with its name and
 * location name, and on a tap passes that row's profile to UpdateProfileActivity.start.
 * setProfiles replaces the whole list and redraws every row, and a null list counts as empty.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.PatientProfile;

import java.util.List;

/**
 * The patient profiles of the account; tapping one opens it for editing.
 */
public class MyProfilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PatientProfile> profiles;

    public void setProfiles(List<PatientProfile> profiles) {
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return profiles == null ? 0 : profiles.size();
    }

    @Override
    public long getItemId(int position) {
        String profileId = profiles.get(position).getProfileId();
        // A profile with a null id gets its position, e.g. 3 for the fourth row; otherwise the id
        // string's hashCode is used.
        return profileId == null ? position : profileId.hashCode();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_item, parent, false);
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PatientProfile profile = profiles.get(position);

        TextView nameView = holder.itemView.findViewById(R.id.profile_name);
        TextView locationView = holder.itemView.findViewById(R.id.profile_location);
        nameView.setText(profile.getName());
        // A profile without a location gets an empty location line.
        locationView.setText(profile.getLocation() == null ? null : profile.getLocation().getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The start call needs an Activity, so a tap whose view context is not one does
                // nothing.
                if (context instanceof Activity) {
                    UpdateProfileActivity.start((Activity) context, profile);
                }
            }
        });
    }
}
