/*
 * Wraps an InboxMessage with an enabled flag that starts true and changes only through setEnabled.
 */
package com.teltarel.rxpharmacy.data;

public class MessageItem
{
  private InboxMessage message;
  private boolean enabled = true;

  public InboxMessage getMessage()
  {
    return message;
  }

  public void setMessage( InboxMessage message )
  {
    this.message = message;
  }

  public void setEnabled( boolean e ) { enabled = e; }
  public boolean isEnabled() { return enabled; }

}
