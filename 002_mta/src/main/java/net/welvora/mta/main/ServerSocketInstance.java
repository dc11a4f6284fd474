package net.welvora.mta.main;

import de.norvania.util.Application;
import de.norvania.util.HelperFilter;

import java.io.IOException;
import java.io.InterruptedIOException;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.storage.StorageException;
import net.welvora.mta.util.Helper;

/**
 * Basisklasse fuer Server-Instanzen auf ServerSocket-Basis.
 * Diese Klasse bietet zusaetzliche komfortable Socket-Methoden auf Basis
 * von {@link net.welvora.mta.io.LineSocket} Objekten.
 */
public abstract class ServerSocketInstance extends ServerInstance implements Runnable, Constants {


	/**
	 * Socket der aktuellen Client-Verbindung
	 */
	protected LineSocket lsok = null;
	
	/**
	 * Unterdrueckt die Ausgabe an den Socket
	 */
	protected boolean blnSupressSocketOutput = false;

	/**
	 * Unveraenderter Daten-String ohne Nachbehandlung
	 */
	protected String strLastReceivedPlain = "";
	
	
	/**
	 * Default-Konstruktor der als Uebergabeparameter den Instanz-Namen besitzt
	 * @param strInstanceID ID der Instanz
	 */
	public ServerSocketInstance(String strInstanceID) {		 
		super(strInstanceID);
	}


	/**
	 * Liest die naechste eingehende Zeile, loggt die Anfrage
	 * und wandelt alles in Kleinschreibung um (ausser plain). <p>
	 * Backspaces werden herausgefiltert.
	 * Liefert der Socket keine Zeile mehr, wird eine
	 * {@link IOException} geworfen
	 */
	protected String cmdReceive() throws IOException {
		String strMsg = lsok.readln();

		// A null line means the stream has ended. It is turned into an IOException, which run()
		// logs as a socket closed by the remote side.
		if (strMsg == null) {
			throw new IOException("Got NULL from input stream");
		}

		// The raw line is kept before lower-casing and trimming, for callers that need the
		// original text.
		strLastReceivedPlain = strMsg;
		strMsg = strMsg.toLowerCase().trim();
		Configuration.logContext.write("M I:" + strMsg);

		// The log shows the line before backspaces are filtered out.
		return HelperFilter.filterBackspace(strMsg);
	}


	/**
	 * Sendet eine Antwort an den Client und loggt
	 * diese Antwort. <p>
	 * Liefert immer true.
	 */
	protected boolean cmdSend(String strMsg) throws IOException {
		Configuration.logContext.write("M O:" + strMsg);

		// Suppression skips only the socket write. The reply is still logged, and true is still
		// returned.
		if (!blnSupressSocketOutput) {
			lsok.println(strMsg);
			lsok.flush();
		}
		return true;
	}
	
	
	/**
	 * Resourcen freigeben
	 */
	public void dispose() {
		// Set before closing the socket, so a read blocked in service fails and the run loop then
		// ends instead of waiting for the next request.
		blnDisposed = true;

		setThreadName();

		Helper.close(lsok);

		super.dispose();
		
		resetThreadName();
	}

		
	/**
	 * Generische {@link Runnable#run} Methode fuer Socket-basierte
	 * {@link ServerInstance} Objekte. <p>
	 * Wartet auf Anforderungen, fuehrt die Server-Dienste aus
	 * und schliesst danach den Socket
	 */
	public void run() {
		
		
		init0();
		
		loThreadUp.lo_notify();
		
		/* Wartet auf Aufweckanforderung vom ServerContainer */
		while (!blnDisposed) {
		
			loNotify.lo_wait();
			
			if (blnDisposed) { 
				Configuration.logContext.write("D Thread end due to shutdown");
				return; 
			};

			strTransactionID = getTransactionID();
			Configuration.logContext.write("# TS " + strTransactionID);
			
			try {
				/* eigentliche Service-Routine */
				service();

				// Flushing happens only after service returns normally. The close in finally
				// always runs.
				Helper.flush(lsok);
			} catch (StorageException e) {
				Configuration.logContext.write("! Handled exception", e);
			} catch (InterruptedIOException e) {
				Configuration.logContext.write("? Timeout during read/write");
			} catch (IOException e) {
				Configuration.logContext.write("? Socket closed by remote");
			} catch (Throwable t) {
				Configuration.logContext.write("? Unhandled exception", t);
			} finally {
				   Helper.close(lsok); /* immer ausfuehren */
			}
			
			try {
				/* Post-Processing wie Dateien schliessen etc. */
				servicePostProcess();
			} catch (Throwable t) {
				Configuration.logContext.write("? servicePostProcess:", t);
			}

			// Cleared only after post-processing, so servicePostProcess can still reach the closed
			// socket.
			lsok = null; /* freigeben */

			smManager.rollback();

			Configuration.logContext.write("# TE " + strTransactionID);

			/* Als frei markieren */
			setBusy(false);
		}

	}
	
	
}
