package com.teltarel.rxpharmacy.data;

/**
 * Pairs a conversation with a patient profile; either one may be null until it is set.
 */
public class MessageBinding
{
  private Conversation primary;
  private PatientProfile secondary;

  public Conversation getPrimary()
  {
    return primary;
  }

  public PatientProfile getSecondary()
  {
    return secondary;
  }

  public void setPrimary( Conversation primary )
  {
    this.primary = primary;
  }

  public void setSecondary( PatientProfile secondary )
  {
    this.secondary = secondary;
  }
}
