package net.welvora.mta.event;

/**
 * The MTAEvent Listener gets all MTAEvens posted.
 */
public interface MTAEventListener {

  /**
   * Called by the MTAEventQueue for every event posted.
   */

  void mtaEvent(MTAEvent e);

}
