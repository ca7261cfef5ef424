/*
 * Models one inbox message that is stored as a local database row and read according to its
 * content type. The Cursor constructor and toContentValues use the same twelve column names, so a
 * message survives a save and load; cachedAction is not stored. The content type decides what the
 * accessors expose: text gives the body as display text, attachment exposes the raw message,
 * unknown exposes the backup text and url, and call_to_action parses the message as JSON into an
 * ActionBanner.
 */
package com.teltarel.rxpharmacy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.db.DbValueHelper;
import com.teltarel.rxpharmacy.network.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxMessage
{
  private String accountId;
  private String conversationId;
  private String profileId;
  private String messageId;
  private String inboxUserId;
  private String userType;
  private String contentType;
  private String message;
  private String backupText;
  private String backupUrl;
  private boolean viewed;
  private long createdDateMillis;

  /**
   * Filled only through the nav_to branch of getAction, so later calls skip JSON parsing; a null
   * build result leaves it empty and the next call parses again. It is kept even if setMessage
   * later changes the body.
   */
  private ActionBanner cachedAction;

  public InboxMessage()
  {
    viewed = false;
  }

  public void setMessageId(String id)
  {
    messageId = id;
  }

  public void setProfileId( String id )
  {
    profileId = id;
  }

  public void setUserType(String type)
  {
    userType = type;
  }

  public void setViewed( boolean viewed )
  {
    this.viewed = viewed;
  }

  /**
   * Reads the same column names that toContentValues writes; cachedAction starts empty and is
   * rebuilt from Message when needed.
   */
  public InboxMessage(Cursor row)
  {
    accountId = DbValueHelper.getString( row, "AccountId" );
    conversationId = DbValueHelper.getString( row, "ConversationId" );
    profileId = DbValueHelper.getString( row, "ProfileId" );
    messageId = DbValueHelper.getString( row, "MessageId" );
    inboxUserId = DbValueHelper.getString( row, "InboxUserId" );
    userType = DbValueHelper.getString( row, "UserType" );
    contentType = DbValueHelper.getString( row, "ContentType" );
    message = DbValueHelper.getString( row, "Message" );
    viewed = DbValueHelper.getBoolean( row, "Viewed" );
    createdDateMillis = DbValueHelper.getLong( row, "CreatedDateMillis" );
    backupText = DbValueHelper.getString( row, "BackupText" );
    backupUrl = DbValueHelper.getString( row, "BackupUrl" );
  }

  public ContentValues toContentValues()
  {
    final ContentValues values = new ContentValues();
    values.put( "AccountId", accountId );
    values.put( "ConversationId", conversationId );
    values.put( "ProfileId", profileId );
    values.put( "MessageId", messageId );
    values.put( "InboxUserId", inboxUserId );
    values.put( "UserType", userType );
    values.put( "ContentType", contentType );
    values.put( "Message", message );
    values.put( "Viewed", viewed );
    values.put( "CreatedDateMillis", createdDateMillis );
    values.put( "BackupText", backupText );
    values.put( "BackupUrl", backupUrl );

    return values;
  }

  // Backup text and url are only reported for unknown content types.
  public String getBackupText()
  {
    // Types other than unknown give "", and a null or empty stored value also becomes "", so
    // callers never receive null.
    return isUnknown() ? TextUtils.isEmpty( backupText ) ? "" : backupText : "";
  }

  public String getBackupUrl()
  {
    return isUnknown() ? TextUtils.isEmpty( backupUrl ) ? "" : backupUrl : "";
  }

  public ActionBanner getAction()
  {
    // The type check comes before the cache, so a cached action is not returned after the content
    // type stops being call_to_action.
    if ( !isCallToAction() ) return null;
    if ( cachedAction != null ) return cachedAction;

    if ( TextUtils.isEmpty( message ) ) return null;

    try
    {
      // Example: {"action_type":"nav_to","nav_to":{"activity":"survey"}} goes through buildAction
      // and yields a SurveyNavTo. Malformed JSON, or a nav_to action without a nav_to object, ends
      // in the catch and returns null.
      JSONObject json = new JSONObject( message );
      String actionType = JsonUtils.getStringOrDefault( json, "action_type", null );

      if ( TextUtils.isEmpty( actionType ) ) return null;

      switch ( actionType )
      {
        case "nav_to":
          return cachedAction = buildAction( json );

        default:
          // A fresh UnsupportedActionBanner is returned on every call for unrecognised action
          // types.
          return new UnsupportedActionBanner();
      }
    }
    catch (JSONException e)
    {
      return null;
    }
  }

  public String getConversationId()
  {
    return conversationId;
  }

  public long getCreatedDateMillis()
  {
    return createdDateMillis;
  }

  /**
   * Returns the message content for attachments only.
   * @return content, or null when this is not an attachment
   */
  public String getMessage()
  {
    return isAttachment() ? message : null;
  }

  public String getMessageId()
  {
    return messageId;
  }

  /**
   * Text messages return the stored body as is, which may be null; a call-to-action message
   * returns its survey action's title; every other case yields "".
   */
  public String getDisplayText()
  {
    if ( isText() ) return message;
    if ( isAttachment() ) return "";

    if ( isCallToAction() )
    {
      final ActionBanner action = getAction();
      if ( action instanceof SurveyNavTo ) return action.getActionTitle();
    }

    return "";
  }

  public String getProfileId()
  {
    return profileId;
  }

  public String getCreatedDateText( Context context, boolean local )
  {
    // A null or empty result from the formatter becomes "", so callers need no null check.
    final String text = CommonUtils.formatTimestamp( context, getCreatedDateMillis(), local );
    return TextUtils.isEmpty( text ) ? "" : text;
  }

  public String getUserType()
  {
    return userType;
  }

  public boolean isCallToAction()
  {
    return "call_to_action".equals( contentType );
  }

  public boolean isAttachment()
  {
    return "attachment".equals( contentType );
  }

  public boolean isPatient()
  {
    return "patient".equals( userType );
  }

  /**
   * Runs the full getAction parse, so this is true only for call_to_action messages whose nav_to
   * activity is survey.
   */
  public boolean isNavToAction()
  {
    return getAction() instanceof SurveyNavTo;
  }

  public boolean isText()
  {
    return "text".equals( contentType );
  }

  public boolean isUnknown()
  {
    return "unknown".equals( contentType );
  }

  public void setAccountId( String id )
  {
    accountId = id;
  }

  public void setBackupText( String text )
  {
    backupText = text;
  }

  public void setBackupUrl( String url )
  {
    backupUrl = url;
  }

  public void setContentType( String type )
  {
    contentType = type;
  }
  public void setConversationId( String id )
  {
    conversationId = id;
  }
  public void setCreatedDateMillis( long millis )
  {
    createdDateMillis = millis;
  }
  public void setInboxUserId( String id )
  {
    inboxUserId = id;
  }
  public void setMessage( String message )
  {
    this.message = message;
  }

  /**
   * Creates the ActionBanner for a nav_to action based on its target activity.
   */
  private ActionBanner buildAction( JSONObject j ) throws JSONException
  {
    // Example: activity "survey" yields a SurveyNavTo bound to this message's profileId; any other
    // non-empty activity yields UnsupportedPromptBanner; a missing activity yields null, which
    // getAction then does not keep as a cached action.
    if ( j == null ) return null;

    final JSONObject navTo = j.getJSONObject( "nav_to" );
    String activity = JsonUtils.getStringOrDefault( navTo, "activity", null );
    if ( TextUtils.isEmpty( activity ) ) return null;

    switch ( activity )
    {
      case "survey":
        return new SurveyNavTo( j, profileId );

      default:
        return new UnsupportedPromptBanner();
    }
  }

}
