package net.welvora.mta.event;

/**
 *
 * This is an Event that is send to all the dispatchers and
 * ensures that they shut down themselves.
 */
public class ShutdownEvent implements MTAEvent {

}
