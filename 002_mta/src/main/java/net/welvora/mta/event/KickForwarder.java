package net.welvora.mta.event;

/** An event to rescan the entire queue and forward */
public class KickForwarder implements MTAEvent {

}
