package net.welvora.mta.main;

import de.norvania.util.InitializationException;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.util.Helper;

/**
 * this class represents the SMTP_SERVER:
 * the thread which creates ServerInstances for handling SMTP clients
 */
public class SMTP_ServerContainer
			extends ServerSocketContainer
			implements MTAEventListener {


	/**
	 * the ServerContainer ..
	 * @exception throwable because of creating the server instances
	 */
	public SMTP_ServerContainer() throws Throwable {
		super("SMTP");

		setThreadName("SMTP-Container");
		init();
		resetThreadName();
	}


	/**
	 * returns the SMTP-reply for too many connections
	 */
	protected String getBusyMessage() {
		return "421 Too many Users";
	}

	/**
	 * init members
	 * @exception throwable because of creating Server instances
	 */
	protected boolean init() throws Throwable {
		if (super.init() == false) return false;

		try {
			for (int i = 0; i < intInstances; i++) {
				ServerInstance si = new SMTP_ServerInstance(
						new StringBuffer(String.valueOf(strContainerName)).append(" ").append(
							Helper.buildID(i + 1, intInstances)).toString());
				addInstance(si);
			}
		} catch (InitializationException e) {
			super.dispose();
			throw new InitializationException();
		} catch (Throwable t) {
			Configuration.logContext.write("? Unhandled exception during creating instances", t);
			super.dispose();
			throw new InitializationException();
		}

		// start the thread, variable are initialized through init()
		kickThread();

		// register this instance for new mail events
		MTAEventQueue.addListener(this);

		// log the number of created instances
		Configuration.logContext.write(new StringBuffer("# Created ").append(String.valueOf(intInstances)).append(" SMTP instances").toString());

		return true;
	}

	/**
	 * MTA events are ignored here
	 */
	public void mtaEvent(MTAEvent e) {
		// nothing to do here
	}
}
