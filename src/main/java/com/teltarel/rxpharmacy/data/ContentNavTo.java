/*
 * Carries a content id, title, summary, account message and link through an Android Intent, so a
 * navigation action can open the survey screen with that content. Values come from a JSON "data"
 * object through parseData, from app string resources through loadUracContent, or from the
 * setters. writeToParcel and the private Parcel constructor must handle the five strings in the
 * same order. fromIntent gets the object back from the bundle that NavToAction.launch attaches.
 */
package com.teltarel.rxpharmacy.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.medicap.R;
import com.teltarel.rxpharmacy.network.JsonUtils;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentNavTo extends NavToAction
{
  public static final Creator<ContentNavTo> CREATOR = new Creator<ContentNavTo>()
  {
    @Override
    public ContentNavTo createFromParcel(Parcel source)
    {
      return new ContentNavTo(source);
    }

    @Override
    public ContentNavTo[] newArray(int size)
    {
      return new ContentNavTo[size];
    }
  };

  /**
   * Returns null when the intent has no navigation bundle or the bundled parcelable is another
   * NavToAction type, so callers must handle a missing value.
   */
  public static ContentNavTo fromIntent(Intent i)
  {
    Bundle extras = i.getBundleExtra( "rxpharmacy.model.EXTRA_NAVTO_BUNDLE" );
    if ( extras == null ) return null;

    Parcelable p = extras.getParcelable( "rxpharmacy.model.EXTRA_NAVTO_DATA" );
    if ( !( p instanceof ContentNavTo ) ) return null;

    return (ContentNavTo) p;
  }

  private String contentId;
  private String summary;
  private String title;
  private String accountMessage;
  private String link;

  @Override
  protected void parseData(JSONObject data) throws JSONException
  {
    this.contentId = JsonUtils.getStringOrDefault(data, "content_id", null);
    this.summary = JsonUtils.getStringOrDefault(data, "content_summary", null);
    this.title = JsonUtils.getStringOrDefault(data, "content_title", null);
    accountMessage = JsonUtils.getStringOrDefault(data, "account_message", null);
    // link is never read from JSON, so it is cleared here and stays null until setLink or
    // unparcelling sets it.
    link = null;
  }

  protected Class<?> getTargetActivity()
  {
    return SurveyActivity.class;
  }

  public String getAccountMessage()
  {
    return accountMessage;
  }

  public String getContentId()
  {
    return contentId;
  }

  public String getLink()
  {
    return link;
  }

  public String getSummary()
  {
    return summary;
  }

  public String getTitle()
  {
    return title;
  }

  public void setAccountMessage(String m)
  {
    accountMessage = m;
  }

  public void setContentId(String id)
  {
    contentId = id;
  }

  public void setLink(String l)
  {
    link = l;
  }

  public void setSummary(String s)
  {
    summary = s;
  }

  public void setTitle(String t)
  {
    title = t;
  }

  /**
   * Overwrites every field, including link, so nothing from an earlier parse carries over; the id
   * comes from the caller and the text comes from localized resources.
   */
  public void loadUracContent(Context c, String id)
  {
    contentId = id;

    Resources res = c.getResources();
    summary = res.getString( R.string.ahf_urac_summary );
    title = res.getString( R.string.ahf_urac_title );
    accountMessage = res.getString( R.string.ahf_urac_account_message );
    link = null;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The order here must match the Parcel constructor exactly; reordering either side swaps field
    // values after unparcelling.
    dest.writeString( contentId );
    dest.writeString( summary );
    dest.writeString( title );
    dest.writeString( accountMessage );
    dest.writeString( link );
  }

  public ContentNavTo()
  { }

  /**
   * NavToAction's constructor calls parseData with the nested "data" object and throws
   * JSONException if that key is missing.
   */
  public ContentNavTo( JSONObject json ) throws JSONException
  {
    super( json );
  }

  private ContentNavTo( Parcel p )
  {
    contentId = p.readString();
    summary = p.readString();
    title = p.readString();
    accountMessage = p.readString();
    link = p.readString();
  }
}
