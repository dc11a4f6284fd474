package net.welvora.mta.event;

/**
 * An event to trigger a rescan of the incoming dir - and rescan
 * of everything else that is installed by default.
 */
public class RescanEvent implements MTAEvent {

}
