/*
 * Draws one patient profile row and opens that profile's inbox on tap. The constructor finds the
 * views and installs a click listener that reads the profile field, so a tap acts on whichever
 * profile bind stored last. bind sets the orb text, the name, the optional location subtitle and
 * the unread styling on every call, so recycled rows carry nothing over.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.data.Location;
import com.teltarel.rxpharmacy.data.PatientProfile;

public class ProfileViewHolder extends RecyclerView.ViewHolder {

    private Context appContext;
    private PatientProfile profile;

    private TextView profileOrb;
    private TextView name;
    private TextView subtitle;
    private View unreadBadge;

    public ProfileViewHolder(View view) {
        super(view);
        appContext = view.getContext().getApplicationContext();

        profileOrb = view.findViewById(R.id.profileOrb);
        name = view.findViewById(R.id.name);
        subtitle = view.findViewById(R.id.subtitle);
        unreadBadge = view.findViewById(R.id.unreadBadge);

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a non-finishing Activity with a bound, non-null profile starts the
                        // inbox; otherwise the tap is ignored.
                        Context context = v.getContext();
                        if(!(context instanceof Activity)){
                            return;
                        }
                        Activity activity = (Activity)context;
                        if(activity.isFinishing()){
                            return;
                        }

                        if(profile==null){
                            return;
                        }

                        InboxActivity.start(activity, profile.getId());
                    }
                });
    }

    public void bind(PatientProfile profile, Integer profileUnreadCount) {
        this.profile = profile;

        String profileOrbText = CollectionUtils.getProfileOrbText(profile);
        String profileNameText = CollectionUtils.getProfileName(profile);

        String subtitleText = null;
        int subtitleVisibility = View.GONE;

        // A null profile has no location, as the click handler also allows for.
        Location location = profile==null ? null : profile.getLocation();

        String locationNameText;
        // The subtitle shows only for a location with a non-empty name, formatted through the
        // inbox_profile_list_location string. Otherwise its text is null and it is GONE.
        if(location!=null&&!TextUtils.isEmpty((locationNameText=location.getName()))){
            subtitleText = appContext.getString(R.string.inbox_profile_list_location, locationNameText);
            subtitleVisibility = View.VISIBLE;
        }

        boolean unread = false;
        // Only a count above zero counts as unread; null, 0 or a negative count leave the row in
        // read styling. Example: a count of 3 gives a form_text subtitle, a medium typeface and a
        // visible badge, while 0 gives text_gray, regular sans-serif and no badge.
        if(profileUnreadCount!=null&&profileUnreadCount>0){
            unread=true;
        }

        int subtitleTextColor = unread ? R.color.form_text : R.color.text_gray;
        subtitleTextColor = appContext.getResources().getColor(subtitleTextColor);

        // Index 1 (medium) is used for unread and 0 (regular) for read, the same mapping the
        // conversation rows use.
        String[] safeTypefaceNames = { "sans-serif", "sans-serif-medium", };
        int typefaceIndex = unread ? 1 : 0;

        Typeface typeface = Typeface.create(
                safeTypefaceNames[typefaceIndex],
                Typeface.NORMAL);

        name.setTypeface(typeface);
        name.setText(profileNameText);
        profileOrb.setText(profileOrbText);

        subtitle.setText(subtitleText);
        subtitle.setVisibility(subtitleVisibility);
        subtitle.setTextColor(subtitleTextColor);

        unreadBadge.setVisibility(unread ? View.VISIBLE : View.GONE);
    }
}
