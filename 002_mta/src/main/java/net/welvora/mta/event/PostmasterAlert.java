package net.welvora.mta.event;

/**
 * An Event to send a message to the postmaster.
 */
public class PostmasterAlert implements MTAEvent {

  /**
   * Public and mutable; the constructor replaces the empty default with whatever it is given.
   */
  public String strMessage = "";


  public PostmasterAlert(String strMessage) {
    this.strMessage = strMessage;
  }

}
