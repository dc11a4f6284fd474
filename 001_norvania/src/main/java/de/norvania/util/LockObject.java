package de.norvania.util;

/**
 * Binary semaphore: a notification is remembered until the next wait, even when nobody was
 * waiting at the time it was given.
 */
public class LockObject {

	private boolean blnNotified = false; // A notification is pending
	private boolean blnDisposed = false; // Waits return at once

	public LockObject() {
	}

	/**
	 * Waits until notified or disposed.
	 */
	public void lo_wait() {
		lo_wait(0);
	}

	/**
	 * Waits until notified or disposed, or until lngMillis have passed (0 = no time limit).
	 * A pending notification is consumed.
	 */
	public synchronized void lo_wait(long lngMillis) {
		long lngEnd = System.currentTimeMillis() + lngMillis;
		while (!blnNotified && !blnDisposed) {
			long lngRest = 0;
			if (lngMillis > 0) {
				lngRest = lngEnd - System.currentTimeMillis();
				if (lngRest <= 0)
					break;
			}
			try {
				wait(lngRest);
			} catch (InterruptedException e) {
				// Keeps the interrupt for the caller and stops waiting.
				Thread.currentThread().interrupt();
				break;
			}
		}
		blnNotified = false;
	}

	/**
	 * Wakes a waiting thread, or the next one to wait.
	 */
	public synchronized void lo_notify() {
		blnNotified = true;
		notifyAll();
	}

	/**
	 * Wakes all waiting threads; later waits return at once.
	 */
	public synchronized void dispose() {
		blnDisposed = true;
		notifyAll();
	}
}
