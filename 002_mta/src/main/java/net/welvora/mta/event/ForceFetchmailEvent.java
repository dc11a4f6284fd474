package net.welvora.mta.event;

/** Event that forces a fetchmail run; it carries no data. */
public class ForceFetchmailEvent implements MTAEvent {

}
