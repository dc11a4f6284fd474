package net.welvora.mta.admin.awt;

import net.welvora.mta.event.MTAEvent;

/**
 * Posted when the logon, and with it intRM_Privilege, has changed.
 */
public class PrivilegeChanged implements MTAEvent {
}
