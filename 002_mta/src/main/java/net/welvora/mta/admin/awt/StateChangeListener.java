package net.welvora.mta.admin.awt;

/**
 * Receives the button presses of a StateTrans.
 */
public interface StateChangeListener {
	void stateChanged(StateChangeEvent e);
}
