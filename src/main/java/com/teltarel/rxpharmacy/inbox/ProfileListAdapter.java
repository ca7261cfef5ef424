/*
 * Lists patient profiles together with each profile's unread count. setProfiles swaps in a profile
 * list and an id-to-count map together and redraws all rows. onBindViewHolder looks up the count
 * by profile id and hands the profile and its count to ProfileViewHolder.bind, which styles the
 * row from them.
 */
package com.teltarel.rxpharmacy.inbox;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.data.PatientProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

    private ArrayList<PatientProfile> profiles;
    private HashMap<String, Integer> profileUnreadCounts;

    public ProfileListAdapter(){
        // Stable ids come from profile id hashes, so distinct ids can collide. A null list, a null
        // profile or an empty id gives -1.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound before setProfiles.
        if(profiles==null){
            return 0;
        }
        return profiles.size();
    }

    @Override
    public long getItemId(int position) {
        if(profiles==null||profiles.get(position)==null){
            return -1;
        }

        String profileId = profiles.get(position).getId();
        if(TextUtils.isEmpty(profileId)){
            return -1;
        }

        return profileId.hashCode();
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        PatientProfile profile = profiles.get(position);

        // A null profile, a null map or a profile missing from the map gives a null count, which
        // the holder treats as no unread messages.
        Integer profileUnreadCount = null;
        if(profile!=null){
            if(profileUnreadCounts!=null){
                String profileId = profile.getId();
                profileUnreadCount = profileUnreadCounts.get(profileId);
            }
        }

        holder.bind(profile, profileUnreadCount);
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int
            viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int resId = R.layout.inbox_profile_item;
        // attachToRoot is false because the RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View view = inflater.inflate(resId, parent, false);
        return new ProfileViewHolder(view);
    }

    public void setProfiles(ArrayList<PatientProfile> profiles, HashMap<String, Integer> profileUnreadCounts) {
        // The list and the map are kept by reference, not copied.
        this.profiles = profiles;
        this.profileUnreadCounts = profileUnreadCounts;
        notifyDataSetChanged();
    }
}
