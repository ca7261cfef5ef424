/*
 * Routes a user to a conversation from a JSON navigation payload, choosing a web page, one
 * profile's inbox or the profile list. navigate needs an AccountLoadResult with account settings.
 * If the inbox is disabled it opens web_url; if CommonUtils yields an inbox profile id it opens
 * the inbox; otherwise the base class starts the profile list screen. The five JSON strings pass
 * through Parcel in a fixed order, and fromIntent reads them back from the bundle that launch
 * attaches.
 */
package com.teltarel.rxpharmacy.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.tracking.SnowplowAnalyticsTracker;
import com.teltarel.rxpharmacy.tracking.TrackingEvents;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListNavTo extends NavToAction
{
  public static final Creator<ProfileListNavTo> CREATOR = new Creator<ProfileListNavTo>()
  {
    @Override
    public ProfileListNavTo createFromParcel(Parcel source)
    {
      return new ProfileListNavTo( source );
    }

    @Override
    public ProfileListNavTo[] newArray(int size)
    {
      return new ProfileListNavTo[size];
    }
  };

  /**
   * Returns null when the bundle is absent or holds another NavToAction subclass.
   */
  public static ProfileListNavTo fromIntent(Intent i)
  {
    Bundle extras = i.getBundleExtra( "rxpharmacy.model.EXTRA_NAVTO_BUNDLE" );
    if ( extras == null ) return null;

    Parcelable p = extras.getParcelable( "rxpharmacy.model.EXTRA_NAVTO_DATA" );
    if ( !( p instanceof ProfileListNavTo ) ) return null;

    return (ProfileListNavTo) p;
  }

  private String profileId;
  private String locationId;
  private String conversationId;
  private String subject;
  private String webUrl;

  /**
   * Built lazily and never parcelled, so an unparcelled instance builds a new one with a new
   * timestamp.
   */
  private BranchLink branchLink;

  @Override
  public void navigate(Activity c, AccountLoadResult result)
  {
    // cant navigate.
    if ( result == null ) return;
    // A null result or null settings ends navigation without opening any screen.
    AccountSettings settings = result.getAccountSettings();
    if ( settings == null ) return;

    // inbox not enabled, open the web url instead.
    if ( !settings.isInboxEnabled() )
    {
      openWebUrl(c);
      return;
    }

    // the account has a single profile, open the inbox directly.
    if ( !TextUtils.isEmpty(CommonUtils.getInboxProfileId( result )) )
    {
      openInbox(c);
      return;
    }

    // otherwise open the profile list.
    super.navigate(c, result);
  }

  @Override
  protected void parseData(JSONObject data) throws JSONException
  {
    // Every key is optional, and absent ones are read with a null default; web_url is used only
    // when the inbox is disabled.
    profileId = JsonUtils.getStringOrDefault( data, "patient_profile_id", null );
    locationId = JsonUtils.getStringOrDefault( data, "location_id", null );
    conversationId = JsonUtils.getStringOrDefault( data, "inbox_conversation_id", null );
    subject = JsonUtils.getStringOrDefault( data, "subject", null );
    webUrl = JsonUtils.getStringOrDefault( data, "web_url", null );
  }

  @Override
  protected Class<?> getTargetActivity()
  {
    return InboxProfileListActivity.class;
  }

  public BranchLink getBranchLink()
  {
    // Built once per instance, so the timestamp records the first call, not later ones.
    if ( branchLink == null )
    {
      branchLink = new BranchLink();
      branchLink.setProfileId( profileId );
      branchLink.setLocationId( locationId );
      branchLink.setWebUrl( webUrl );
      branchLink.setTimestamp( System.currentTimeMillis() );
    }

    return branchLink;
  }

  public String getConversationId()
  {
    return conversationId;
  }

  public String getSubject()
  {
    return subject;
  }

  public void openWebUrl( Activity c )
  {
    // With no web_url, nothing is tracked or opened; the analytics event is recorded before the
    // viewer intent starts.
    if ( c == null || TextUtils.isEmpty(webUrl) ) return;

    SnowplowAnalyticsTracker.getInstance().trackStructured(TrackingEvents.ConversationAction.OPEN_WEB_URL);
    Uri address = Uri.parse(webUrl);
    c.startActivity(new Intent(Intent.ACTION_VIEW, address));
  }

  public void openInbox( Activity c )
  {
    // Goes through launch, so besides the profile id passed to createIntent the inbox screen also
    // receives this whole object under the navigation bundle keys; launch ignores a null intent.
    final Intent data = InboxActivity.createIntent( c, profileId );
    launch( c, data );
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Must match the Parcel constructor's read order; branchLink is deliberately not written.
    dest.writeString( profileId );
    dest.writeString( locationId );
    dest.writeString( conversationId );
    dest.writeString( subject );
    dest.writeString( webUrl );
  }

  public ProfileListNavTo()
  { }

  public ProfileListNavTo(JSONObject j) throws JSONException
  {
    super(j);
  }

  private ProfileListNavTo( Parcel p )
  {
    profileId = p.readString();
    locationId = p.readString();
    conversationId = p.readString();
    subject = p.readString();
    webUrl = p.readString();
  }
}
