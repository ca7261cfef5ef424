/*
 * Base class for navigation actions that are built from JSON, open an Activity and pass themselves
 * to it as a Parcelable. Subclasses supply parseData and the target activity. navigate creates the
 * intent, and launch attaches this object under the bundle keys that the subclasses' fromIntent
 * methods read.
 */
package com.teltarel.rxpharmacy.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class NavToAction implements Parcelable
{

  abstract protected void parseData( JSONObject data ) throws JSONException;
  abstract protected Class<?> getTargetActivity();

  protected Intent createIntent( final Activity c )
  {
    final Class<?> clss = getTargetActivity();
    // A null activity or target class gives null, which launch ignores, so navigate then does
    // nothing.
    if ( c == null || clss == null ) return null;

    return new Intent( c, clss );
  }

  protected void launch( final Activity c, final Intent intent )
  {
    if ( c == null || intent == null ) return;

    Bundle extras = new Bundle();
    extras.putParcelable( "rxpharmacy.model.EXTRA_NAVTO_DATA", this );
    intent.putExtra( "rxpharmacy.model.EXTRA_NAVTO_BUNDLE", extras );

    c.startActivity( intent );
  }

  public void navigate( final Activity c, AccountLoadResult result )
  {
    if ( c == null ) return;
    final Intent intent = createIntent( c );
    launch( c, intent );
  }

  public NavToAction()
  { }

  @Override
  public int describeContents() { return 0; }

  public NavToAction(JSONObject j) throws JSONException
  {
    // The subclass override runs inside this superclass constructor, before any subclass field
    // initialisers; a missing "data" key throws JSONException.
    parseData(j.getJSONObject("data"));
  }
}
