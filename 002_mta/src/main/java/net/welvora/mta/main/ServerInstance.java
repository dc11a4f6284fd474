package net.welvora.mta.main;

import de.norvania.util.Application;
import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;
import de.norvania.util.TimeFactory;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.storage.StorageException;
import net.welvora.mta.storage.StorageManager;

/**
 * Basisklasse fuer Server-Instanzen die von ServerContainer verwaltet werden <p>
 * Es muessen die abstrakten Methoden kickInstance, service und servicePostProcess ueberschrieben werden.
 */
public abstract class ServerInstance extends Application implements Runnable, Constants {
	
	
	/**
	 * {@link Thread} der die {@link #run} Methode ausfuehrt
	 */
	private Thread thrd = null;
	/**
	 * Objekt fuer die Synchronisierung des Threads
	 */
	protected LockObject loNotify = new LockObject();
	/**
	 * ID der Instanz
	 */
	protected String strInstanceID = null;
	/**
	 * Referenz auf die globale Konfiguration
	 */
	protected Configuration cnf = null;

	/** Kennzeichen ob diese Instanz zurzeit benutzt wird (volatile) */
	protected volatile boolean blnIsBusy = false;

	/**
	 * Letzte Transaction ID 
	 */
	private long lngLastTransactionID = -1;

	/**
	 * Storage-Manager zum Koordinieren aller IO-Operationen, Utility-Methoden
	 */
	protected StorageManager smManager = null;

	/**
	 * Aktuelle Transaction ID (nur waehrend Processing gueltig)
	 */
	protected String strTransactionID = null;


	/**
	 * Semaphore fuer die Synchronisierung des Instanz-Thread-Starts
	 */
	protected LockObject loThreadUp = new LockObject();

	
	/**
	 * Konstruktor mit der ID der Instanz, die auch als Thread-Name gesetzt wird.
	 * @param strInstanceID ID der Instanz
	 */
	public ServerInstance(String strInstanceID) {
		cnf = Configuration.getConfig();
		this.strInstanceID = strInstanceID;
		setThreadName(strInstanceID);
		resetThreadName();
	}

	
	/**
	 * Beendet die Instanz: weckt den Thread auf, wartet auf sein Ende
	 * (und beendet ihn notfalls hart) und gibt den Storage-Manager frei.
	 */
	public void dispose() {

		// Set before the notify, so the woken thread sees disposed and returns instead of starting
		// a transaction.
		blnDisposed = true;
		// Releases kickThread when init0 fails and disposes, so it can report the failed start.
		loThreadUp.lo_notify();

		setThreadName();

		if (loNotify != null) {
			// Wakes the instance thread from its lo_wait in run().
			loNotify.lo_notify();
			loNotify.dispose();
			loNotify = null;
		}

		Thread t = thrd;
		if (t != null) {
			try {
				t.join(1000);
				// A thread still alive after 1000 ms is stopped forcibly.
				if (t.isAlive()) {
					Configuration.logContext.write("! Forced shutdown");
					t.stop();
				}
			} catch (InterruptedException e) {
				/* egal */
			}
		}

		// Released only after the thread has ended or been stopped.
		if (smManager != null) {
			smManager.dispose();
			smManager = null;
		}

		Configuration.logContext.write("D Instance disposed");

		resetThreadName();

	}

	/**
	 * Liefert eine eindeutige Transaction ID.
	 * Es darf pro Zeiteinheit nur eine ID vergeben werden !  
	 * @return Die nachste Transaction ID
	 */
	protected synchronized String getTransactionID() {
		// Synchronized together with the loop below, so consecutive IDs of one instance never
		// share the same time value.
		long l = -1;

		// Spins until TimeFactory returns a value different from the last one. For instance
		// "SMTP1" at time 255, the result is "SMTP1/ff".
		do {
			l = TimeFactory.getTime();
		} while (lngLastTransactionID == l);

		lngLastTransactionID = l;

		return strInstanceID + "/" + Long.toHexString(l);
	}

	
	/**
	 * Initialisierung im Instanz-Thread. <p> Holt den Storage-Manager
	 */
	protected void init0() {

		Configuration.logContext.write("D Starting ServerInstance");

		try {
			smManager = Configuration.getStorageManager();
		} catch (Throwable t) {
			Configuration.logContext.write(t);
			dispose();
			throw new InitializationException();
		}

		Configuration.logContext.write("D Instance started");
	}


	/**
	 * Busy-Flag
	 */
	public boolean isBusy() {
		return blnIsBusy;
	}
	
	
	/**
	 * Instanz gestartet? (jetzt nur nicht disposed)
	 */
	public boolean isRunning() {
		return !blnDisposed;
	}
	

	/**
	 *
	 * Startet eine neue Verarbeitung auf der Instanz.
	 */
	public abstract boolean kickInstance(Object o);
	

	/**
	 * Instanz-Thread aufbauen
	 */
	protected void kickThread() {

		thrd = new Thread(this); /* ohne Namen */
		thrd.setName(strInstanceID);
		thrd.setPriority(Thread.NORM_PRIORITY);
		thrd.start();

		// Blocks until run() has finished init0 and notified loThreadUp, or init0 has failed and
		// disposed the instance.
		loThreadUp.lo_wait(); /* warten bis Thread gestartet ist */
		if (blnDisposed) {
			throw new InitializationException();
		}
	}
	

	/**
	 * Thread-Schleife: wartet auf Anforderungen und fuehrt die Server-Dienste aus
	 */
	public void run() {

		init0();
		loThreadUp.lo_notify();
		/* Wartet auf Aufweckanforderung vom ServerContainer */
		while (!blnDisposed) {

			// Sleeps until the instance is woken for a request or by dispose.
			loNotify.lo_wait();

			if (blnDisposed) {
				return;
			}

			strTransactionID = getTransactionID();
			Configuration.logContext.write("# TS " + strTransactionID);

			try {
				/* eigentliche Service-Routine */
				service();
			} catch (StorageException e) {
				Configuration.logContext.write("! Handled exception", e);
			} catch (Throwable t) {
				Configuration.logContext.write("? Unhandled exception", t);
			}

			try {
				/* Post-Processing wie Dateien schliessen etc. */
				servicePostProcess();
			} catch (Throwable t) {
				Configuration.logContext.write("? servicePostProcess:", t);
			}

			// Called after every request, whatever service and servicePostProcess did.
			smManager.rollback();

			// The busy flag is cleared only after all steps of the request, so the container
			// cannot hand this instance out while a transaction is still closing.
			Configuration.logContext.write("# TE " + strTransactionID);

			/* Als frei markieren */
			setBusy(false);
		}

	}
	

	/**
	 * Hauptmethode fuer die Server-Dienste
	 */
	protected abstract void service() throws Throwable;
	

	/**
	 * Post-Processing. Freigeben von Ressourcen/Dateien wird hier durchgefuehrt.
	 */
	protected abstract void servicePostProcess();
	

	/**
	 * Setzt das Flag busy auf den uebergebenen Wert.
	 */
	public void setBusy(boolean b) {
		// getFreeInstance sets this true, and the instance thread sets it false after each
		// request.
		while (blnIsBusy != b) {
			blnIsBusy = b;
		}
	}

}
