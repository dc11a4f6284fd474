package net.welvora.mta.io;

/**
 *  The FWDOutputWriter tries to impersonate the POP3 Protocol Behaviour,
 *  which means in the end, it looks like POP3 from the client here an is just to be
 *  given to the POP3ServerThread.
 *  <p/>
 *  So we prevent duplicating some code that seems otherwise really close.
 */
public class FWDOutputWriter extends POP3OutputWriter {

  /**
   * Uses the one-argument parent constructor, so TOP is -1 and every line passes.
   */
  public FWDOutputWriter(LineWriter lw) {
    super(lw);
  }

}
