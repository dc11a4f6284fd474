package net.welvora.mta.event;

/** 
 *  Event that requests a cleanup.
 */
public class CleanupEvent implements MTAEvent {

}
