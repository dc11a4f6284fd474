package net.welvora.mta.admin.awt;

import java.util.EventObject;

/**
 * A button press of a StateTrans: 3 New, 4 Delete, 5 Store, 6 Cancel, 7 Help. A listener calls
 * reset() to abort the operation, so the previous mode stays.
 */
public class StateChangeEvent extends EventObject {
	private int intState;
	private boolean blnReset = false;

	public StateChangeEvent(Object source, int intState) {
		super(source);
		this.intState = intState;
	}

	public int getState() {
		return intState;
	}

	public void reset() {
		blnReset = true;
	}

	boolean isReset() {
		return blnReset;
	}
}
