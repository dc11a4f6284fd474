package de.norvania.util;

import java.util.Vector;

/**
 * Base class of long living server objects.
 * Work done on behalf of an object runs under the object's thread name, so the name shows up in
 * the log lines. The names replaced are kept on a per-thread stack, so calls may nest.
 */
public abstract class Application {

	/** Previous names of the current thread, the newest last. */
	private static final ThreadLocal<Vector<String>> tlsNames = ThreadLocal.withInitial(Vector::new);

	/** Object is disposed; read by other threads. */
	public volatile boolean blnDisposed = false;

	private volatile String strThreadName = null; // Name of this object

	public Application() {
	}

	/**
	 * Remembers the name of this object and renames the current thread to it.
	 */
	public void setThreadName(String strName) {
		strThreadName = strName;
		setThreadName();
	}

	/**
	 * Renames the current thread to the name of this object and saves its previous name.
	 */
	public void setThreadName() {
		Thread thrd = Thread.currentThread();
		tlsNames.get().addElement(thrd.getName());
		thrd.setName(getThreadName());
	}

	/**
	 * Restores the name the current thread had before the last setThreadName.
	 */
	public void resetThreadName() {
		Vector<String> vecNames = tlsNames.get();
		if (vecNames.isEmpty())
			return;
		Thread.currentThread().setName(vecNames.remove(vecNames.size() - 1));
	}

	/**
	 * Returns the name of this object; the class name if none was set.
	 */
	public String getThreadName() {
		String strName = strThreadName;
		if (strName == null)
			return getClass().getName();
		return strName;
	}

	/**
	 * Releases the object. Subclasses override it.
	 */
	public void dispose() {
	}
}
