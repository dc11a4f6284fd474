package net.welvora.mta.event;

/**
 *  
 * This is an empty interface. Any class can simply declare to implement
 * this interface with no actual implementation and become a MTAEvent
 * which can be posted.
 */
public interface MTAEvent {

}
