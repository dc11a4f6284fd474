package net.welvora.mta.event;

/**
 * This is an Event that makes the MTA Server restart all active connections.
 * <p>
 * The result canot be checked here - as it is handled by hte dispatcher
 */
public class RestartEvent implements MTAEvent {

}
