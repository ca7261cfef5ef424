/*
 * Pairs a Conversation with a PatientProfile; both fields start null and change only through the
 * setters.
 */
package com.teltarel.rxpharmacy.data;

public class MessageBinding
{
  private Conversation conversation;
  private PatientProfile profile;

  public Conversation getConversation()
  {
    return conversation;
  }

  public PatientProfile getProfile()
  {
    return profile;
  }

  public void setConversation( Conversation conversation )
  {
    this.conversation = conversation;
  }

  public void setProfile( PatientProfile profile )
  {
    this.profile = profile;
  }
}
