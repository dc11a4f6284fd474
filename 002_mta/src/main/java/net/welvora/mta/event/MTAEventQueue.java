package net.welvora.mta.event;

import de.norvania.util.LogContext;

import java.util.Vector;

import net.welvora.mta.config.Configuration;

/**
 * The MTAEventQueue is a central object that hands out messages to its
 * Listeners, which can be added or removed to the Queue.
 * <p>
 * --
 * Note: As we send to all listeners, we conclude that a listener "handles" an event
 * much like an AWT event. So an Object can mark an event "consumed" (by using
 * the dispatcher.consume() and marking so the rest of the Listeners actually
 * do *not* receive that event.
 */
public class MTAEventQueue extends Thread {

  /**
   * All state is static: one dispatcher thread serves the whole process, created by the first
   * postEvent. Listeners are called in registration order.
   */
  private static Vector vecListeners = new Vector();
  private static transient boolean blnIsRunning = false;

  private static Vector vecQueue = null;
  private static MTAEventQueue mtaq = null;
  private static LogContext logContext = null;
  private static Configuration cnfConfig = null;
  /**
   * Shared by the dispatcher thread and postEventSync callers. It is reset before each listener
   * call and read right after, so consume() only counts when called from inside mtaEvent().
   */
  private static boolean blnConsumed = false;


  private MTAEventQueue() {
    super("MTAEventQueue");
    // The queue must exist before start(), since run() takes its reference once at startup.
    vecQueue = new Vector(50);
    setPriority(MIN_PRIORITY);
    start();
  }


  /**
   * Adds a listener
   *
   * @param l  the listener
   */
  public final static void addListener(MTAEventListener l) {
    // Registering the same listener twice is ignored, so it never gets an event twice.
    if (vecListeners.indexOf(l) == -1)
      vecListeners.addElement(l);
  }


  /**
   * Consumes an event and marks it handled.
   * This is called by the actual Listener; the remaining Listeners
   * then do not receive the event.
   */
  public final static void consume() {
    blnConsumed = true;
  }


  /**
   * destroys the MTAEventQueue.
   */
  public final static void dispose() {
    vecListeners.removeAllElements();
    // Listeners are cleared even if no dispatcher was ever started.
    if (mtaq == null) return;
    synchronized(vecQueue) {
      vecQueue.removeAllElements();
      // Wakes the dispatcher so it sees the cleared flag and exits. A later postEvent starts a
      // fresh thread.
      if (blnIsRunning) {
        blnIsRunning = false;
        vecQueue.notify();
      }
    }
    vecQueue = null;
    mtaq = null;
  }


  /**
   * Posts a Message to the Queue. If the Queue gets fully packed it
   * sends a WARNING Message to the operator to notify about problems.
   *
   * @param e       the eevnt to pass
   */
  public final static synchronized void postEvent(MTAEvent e) {
    if (mtaq == null) mtaq = new MTAEventQueue();
    // This only warns, since Vector grows by itself on add. With the default increment, a full
    // capacity of 50 gets ensureCapacity(55), which doubles it to 100.
    if (vecQueue.capacity() == vecQueue.size()) {
      vecQueue.ensureCapacity(vecQueue.size() + 5);
      if (logContext != null) {
        logContext.write(new StringBuffer("? MTA event queue overflow. Queuesize is ")
             .append(vecQueue.capacity())
             .append(" now").toString());
        // cnfConfig must be set whenever logContext is, as setConfiguration does. The alert
        // re-enters this method on the same thread and is queued like any other event.
        if (cnfConfig.blnNotify_Queue)
          postEvent(new PostmasterAlert(
                    new StringBuffer("MTAEventQueue: Message queue resized to ")
                       .append(vecQueue.capacity())
                       .toString()));
      }
    }
    synchronized(vecQueue) {
      vecQueue.addElement(e);
      vecQueue.notify();
    }
  }


  /**
   * The MTAEventQUeue manages all Data in the SMTPServer.
   * Informations that need to be transferred between the Machines
   * are packed into this message queue, and any object here can handle
   * these events.
   * <p>
   * The MTAEventQueue acts like the AWT thread/queue in Java: Messages get
   * a direct call, it is garanteed that these calls are made synchronized,
   * so the Host can sync "internal communication".
   * <p>
   * Using syncEvents has the consequence that they also have to be garanteed
   * to be as short as possible to eleminate cross-blocking in the main thread.
   */
  public final static void postEventSync(MTAEvent e) {
    // Delivers on the caller's thread and skips the queue, so events already queued may arrive
    // after this one. A throwing listener is logged and the next listener still gets the event.
    // Only the listener lock is taken, the one the dispatcher holds, so a listener that calls
    // postEvent cannot deadlock with this caller.
    synchronized(vecListeners) {
      for (int i = 0; i < vecListeners.size(); i++) {
        try {
          MTAEventListener l = (MTAEventListener) vecListeners.elementAt(i);
          blnConsumed = false;
          l.mtaEvent(e);
          if (blnConsumed) return;
        } catch (Throwable t) {
          if (logContext != null) logContext.write("? Exception in MTA Event Queue Sync:", t);
          else System.out.println("? Exception in MTA Event Queue Sync: ");
          t.printStackTrace();
        }
      }
    }
  }


  /**
   * Removes all listeners
   */
  public final static void removeAll() {
    vecListeners.removeAllElements();
  }


  /**
   * Removes a listener
   *
   * @param l  the listener
   */
  public final static void removeListener(MTAEventListener l) {
    vecListeners.removeElement(l);
  }


  /**
   * The Thread is mainly a dispatcher between the Producers and
   * the Consumer of messages. It hands out events to all Consumers
   * in a sequentially list up in the well-known FIFO variant. All
   * messages are sent to all Consumers. It is the Listeners business
   * to find out whether they consume a message or if they faded past it
   */
  public void run() {
    blnIsRunning = true;
    MTAEvent e = null;
    // Local copy, because dispose() sets vecQueue to null while this loop may still run.
    Vector vec = vecQueue;
    if (vec == null) return;
    while (blnIsRunning) {
      synchronized(vec) {
        // A queue no longer current was dropped by dispose(); its thread ends even when a newer
        // dispatcher has set the shared flag again.
        while (blnIsRunning && (vec == vecQueue) && (vec.size() == 0)) {
          try {
            // Zero waits with no timeout until postEvent or dispose notifies.
            vec.wait(0);
          } catch (InterruptedException ie) {

          } catch (ThreadDeath tde) {
            blnIsRunning = false;
          }
        }
        if (!blnIsRunning || (vec != vecQueue)) return;
        e = (MTAEvent) vec.elementAt(0);
        vec.removeElementAt(0);
      }
      synchronized(vecListeners) {
        for (int i = 0; i < vecListeners.size(); i++) {
          try {
            MTAEventListener l = (MTAEventListener) vecListeners.elementAt(i);
            blnConsumed = false;
            l.mtaEvent(e);
            if (blnConsumed) break;
          } catch (Throwable t) {
            if (logContext != null) logContext.write("? Exception in MTA Event Queue:", t);
            else System.err.println(new StringBuffer("Exception in MTA Event Queue: ").append(t).toString());
            // Unlike postEventSync, an exception here stops delivery of this event to the
            // listeners after it.
            break;
          }
        }
      }
    }
  }


  /**
   * Sets the configuration
   *
   * @param log       the log
   * @param cnf        the configuration
   */
  public final static void setConfiguration(LogContext log, Configuration cnf) {
    logContext = log;
    cnfConfig = cnf;
  }


  /**
   * returns a string buffer dump of the entire queue.
   * All elements within the queue are dumped.
   *
   * @return    the queue contents as text
   */
  public String toString() {
    StringBuffer strb = new StringBuffer();
    // Locked so the dispatcher cannot remove an element during the dump.
    synchronized(vecQueue) {
      Vector v = vecQueue;
      strb.append("Dump of EventQueue follows.\n");
      strb.append("Queue contains ").append(v.size()).append(" Elements\n");
      for (int i = 0; i < v.size(); i++) {
        MTAEvent e = (MTAEvent) v.elementAt(i);
        strb.append(" -- ").append(i).append(" ").append(e.toString()).append('\n');
      }
    }
    return strb.toString();
  }

}
