package net.welvora.mta.event;

/**
 * An event for a full restart of the entire appserver.
 */
public class RestartFullyEvent implements MTAEvent {

}
