package net.welvora.mta.main;

import de.norvania.util.HelperExtract;

import java.net.InetAddress;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.io.LineServerSocket;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.util.Helper;

/**
 * Basisklasse fuer POP3/SMTP-Container bzw. allgemeine Socket Container
 */
public abstract class ServerSocketContainer extends ServerContainer {

  /**
  * Der ServerSocket durch den die Verbindungsaufnahme vom Client
  * erfolgt.
  */
  private LineServerSocket lssok = null;

  /**
   * Name des ServerHosts an dem der Container lauscht
   */
  protected String strHost = null;

  /**
   * Portnummer des TCP-Servers
   */
  protected int intPort = -1;

  /**
   * Socket Timeout in Sekunden
   */
  protected int intSocketTimeout = 0;

 
  /**
   * Konstruktor nimmt Containernamen entgegen (zur Ressourcenbeschaffung)
   * @param strContainerName Name des Containers
   */
  public ServerSocketContainer(String strContainerName) {
    super(strContainerName);
  }


  /**
   * ServerSocket freigeben
   */
  public void dispose() {
    // Cleared before anything is closed, so the accept loop treats the resulting socket failure as
    // shutdown rather than as an error.
    blnIsRunning = false;

    super.dispose();
    // Closing the server socket makes a blocked accept fail. With the running flag false, the loop
    // then returns quietly.
    if (lssok != null) {
      try {
        lssok.close();
      } catch (Throwable t) {
        Configuration.logContext.write("? Problems disposing ServerSocket", t);
      }
      lssok = null;
    }
  }

  /**
   * Nachricht wenn alle Dienste belegt sind
   */
  protected abstract String getBusyMessage();


  /**
   * Initialisieren des Containers inklusive Host, Port und Socket-Timeout
   * anhand des Containernamens (siehe ID_... Konstanten).
   */
  protected boolean init() throws Throwable {

    /* Objekte initialisieren */
    if (!super.init()) {
      return false;
    }

    // Host and port are set only for POP3 and SMTP. Other names keep a null host and port -1.
    String strID = strContainerName.toUpperCase().trim();

    if (strID.equals(ID_POP3)) {
      strHost = HelperExtract.splitIP_getHost(cnf.strPOP3_Host);
      // 110 for POP3 and 25 for SMTP are passed as default ports.
      intPort = HelperExtract.splitIP_getPort(cnf.strPOP3_Host, 110);
      intSocketTimeout = cnf.intPOP3_Socket_Timeout;
    }
    if (strID.equals(ID_SMTP)) {
      strHost = HelperExtract.splitIP_getHost(cnf.strSMTP_Host);
      intPort = HelperExtract.splitIP_getPort(cnf.strSMTP_Host, 25);
      intSocketTimeout = cnf.intSMTP_Socket_Timeout;
    }
    return true;
  }
 

  /**
   * Container-Thread
   */
  public void run() {

    Configuration.logContext.write("D Opening Server Socket on " + strHost + ":" + intPort);

    LineSocket lsok = null;
    try {
      /* Host-Adrese bekannt machen */
      InetAddress ina = null;
      // "*" passes a null bind address instead of a resolved host.
      if (!strHost.equals("*")) {
        ina = InetAddress.getByName(strHost);
      }

      /* Container-Server Socket oeffnen */
      lssok = new LineServerSocket(intPort, intInstances, ina);

      Configuration.logContext.write("D Server Socket opened (" + lssok.getInetAddress() + ")");

      blnIsRunning = true;
      // Both paths set the flag before notifying, so kickThread reads the outcome after waking.
      loThreadStarted.lo_notify();

    } catch (Throwable t) {
      Configuration.logContext.write("? Error creating server socket", t);
      blnIsRunning = false;
      loThreadStarted.lo_notify();

      return;
    }

    while (blnIsRunning) {
      try {

        Configuration.logContext.write("D Waiting for requests");
        lsok = lssok.accept();

        // Checked again after accept, so no request is started once shutdown has begun.
        if (!blnIsRunning) {
          Configuration.logContext.write("# Shutdown");
          Helper.close(lsok);
          return;
        }

        // The configured timeout is in seconds and the socket takes milliseconds, so 30 becomes
        // 30000.
        lsok.setSoTimeout(intSocketTimeout * 1000);

        Configuration.logContext.write("D Incoming request " + lsok.getInetAddress());

      } catch (Throwable t) {
        /* Sockets schliessen; im Shutdown ohne Fehlermeldung beenden */
        Helper.close(lsok);
        Helper.close(lssok);

        lsok = null;
        lssok = null;

        // If dispose closed the server socket, accept fails with the flag already false, and the
        // thread ends without logging an error.
        if (!blnIsRunning) return;

        Configuration.logContext.write("? Problem in ssok.accept() - abort ", t);
        // Any other accept failure shuts down the whole container.
        dispose();
        return;
      }

      /* Socket uebergeben an einen freien Instanz-Thread */
      ServerInstance si = getFreeInstance();
      
      // With every instance busy, the client gets the busy message and a closed connection. Send
      // errors are ignored because the connection is discarded anyway; it is closed either way.
      if (si == null) { /* Keine freie Instanz vorhanden */

        try {
          lsok.println(getBusyMessage()); /* Busy message an Client */
          lsok.flush();
        } catch (Throwable t) {
        }
        lsok.close();

        continue; /* Wieder auf neue Verbindungsanfragen warten */
      }

      /* Socket an die Instanz weiterreichen */
      si.kickInstance(lsok);

    } /* while blnIsRunning */
  }
 
}
