package net.welvora.mta.main;

import de.norvania.util.Application;
import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;

import java.util.Vector;

import net.welvora.mta.config.Configuration;

/**
 * Basis-Klasse fuer verschiedene Server Container 
 * die mehrere {@link net.welvora.mta.main.ServerInstance} verwalten.  
 */
public abstract class ServerContainer extends Application implements Runnable {

  /**
   * Bezeichner fuer POP3 Instanz. <p> 
   * Bezogen auf Containernamen
   */
  protected static final String ID_POP3 = "POP3";
  /**
   * Bezeichner fuer SMTP Instanz. <p> 
   * Bezogen auf Containernamen
   */
  protected static final String ID_SMTP = "SMTP";
  /**
   * Bezeichner fuer FWD Instanz. <p> 
   * Bezogen auf Containernamen
   */
  protected static final String ID_FWD = "FWD";
  /**
   * Bezeichner fuer MPA Instanz. <p> 
   * Bezogen auf Containernamen
   */
  protected static final String ID_MPA = "MPA";

 
  /**
   * Referenz auf globale Konfiguration
   */
  protected Configuration cnf = null;
  /**
   * Objekt fuer Synchronisation des Container-Threads
   */
  protected LockObject loThreadStarted = null;
  /**
   * Name des Instanzcontainers zur Identifizierung
   */
  protected String strContainerName = null;
  /**
   * Anzahl der Instanzen innerhalb des Containers
   */
  
  protected int intInstances = -1;
  /**
   * {@link java.lang.Thread} fuer den Container
   */
  protected Thread thrd = null;

  /**
   * Kennzeichen ob der Container-Thread erfolgreich gestartet ist und laeuft
   * Wird vom Container-Thread gesetzt
   */ 
  protected boolean blnIsRunning = false;

  /**
   * Vektor der die verschiedenen Server-Instanzen als {@link net.welvora.mta.main.ServerInstance} beinhaltet
   */
  private Vector vecInstances = null;

  /**
   * Round-Robin Auswahl verwenden?
   */
  private boolean blnRoundRobin = true;

  /**
   * Zuletzt vergebene Instanz-Position
   */
  private int intLastResource = -1;

 
  /**
   * Konstruktor nimmt Containernamen entgegen (zur Ressourcenbeschaffung)
   * @param strContainerName Name des Containers
   */
  public ServerContainer(String strContainerName) {
    cnf = Configuration.getConfig();
    this.strContainerName = strContainerName;
  }


  /**
   * Eine Serverinstanz hinzufuegen
   */
  protected void addInstance(ServerInstance si) {
    vecInstances.addElement(si);
  }

  /**
   * Interne und alle Server-Instanzen beenden
   */
  public void dispose() {
    setThreadName();

    Configuration.logContext.write("D Starting dispose of container");

    // Set first, so that getFreeInstance stops handing out instances while they are being
    // disposed. It checks this flag before and during its loop.
    blnDisposed = true;

    if (loThreadStarted != null) {
      loThreadStarted.dispose();
      loThreadStarted = null;
    }

    if (vecInstances != null) {

      for (int i = 0; i < vecInstances.size(); i++) {
        ServerInstance si = (ServerInstance) vecInstances.elementAt(i);
        si.dispose();
      }

      vecInstances.removeAllElements();
      vecInstances = null;
    }

    // The join works on a local copy, so the field can be cleared below without losing the thread
    // reference.
    Thread t = thrd;
    if (t != null) {
      // Clearing the flag lets the container loop end. The join waits at most 1000 ms, and the
      // reference is dropped either way.
      blnIsRunning = false;
      try {
        t.join(1000);
      } catch (InterruptedException e) {
      }

      thrd = null;
      t = null;

    }

    Configuration.logContext.write("D container disposed");

    resetThreadName();
  }

  /**
   * Belegte Instanzen
   */
  protected int getBusyInstanceCount() {

    // Busy is total minus free. For example, 5 instances with 2 free gives 3.
    return getInstanceCount() - getFreeInstanceCount();
  }

  /**
   * Erste freie Instanz zurueckgeben und als belegt markieren
   * (optional per Round-Robin ab der zuletzt vergebenen Position)
   */
  protected ServerInstance getFreeInstance() {
    // Returns null before init, when no instance was added, or after dispose. Callers must treat
    // null as no free instance. A local copy, since dispose can set the field to null meanwhile.
    Vector vec = vecInstances;
    if ((vec == null) || (vec.size() == 0) || blnDisposed) {

      return null;
    }

    int intPosition = 0;

    /* Round-Robin aktiveren */
    if (blnRoundRobin) {
      // Round robin starts one past the last assigned slot. With 4 instances and last slot 3, the
      // search starts at 4, wraps to 0 and checks 0, 1, 2, 3. Each slot is checked at most once.
      intPosition = intLastResource + 1;
    }

    // The free check and setBusy(true) happen under the vector's lock, so two callers of this
    // method cannot take the same instance.
    synchronized (vec) {

      for (int i = 0; i < vec.size(); i++) {

        if (intPosition >= vec.size()) {
          intPosition = 0;
        }

        ServerInstance si = (ServerInstance) vec.elementAt(intPosition);

        // Checked again on every step because dispose can run from another thread during the
        // search.
        if (blnDisposed) {
          return null;
        }
        if ((si != null) && !si.isBusy()) {

          intLastResource = intPosition;

          si.setBusy(true);
          return si;
        }
        intPosition++;
      }

      return null;
    }
  }

  /**
   * Anzahl nicht belegter Ressourcen
   */
  protected int getFreeInstanceCount() {
    int intCnt = 0;

    synchronized (vecInstances) {

      for (int i = 0; i < vecInstances.size(); i++) {

        ServerInstance si = (ServerInstance) vecInstances.elementAt(i);
        if ((si != null) && !si.isBusy()) {

          intCnt++;
        }
      }

      return intCnt;
    }
  }

  /**
   * Anzahl der Instanzen
   */
  protected int getInstanceCount() {
    return vecInstances.size();
  }

  /**
   * Initialisieren des Containers anhand des Containernamens
   * (siehe ID_... Konstanten). <p>
   * Liefert {@code true} wenn mindestens eine Instanz konfiguriert ist
   */
  protected boolean init() throws Throwable {

    // Matching ignores case and surrounding spaces, so " pop3 " selects the POP3 settings.
    String strID = strContainerName.toUpperCase().trim();

    if (strID.equals(ID_POP3)) {
      intInstances = cnf.intPOP3_Instances;
      blnRoundRobin = cnf.blnPOP3_RoundRobin;
    }

    if (strID.equals(ID_SMTP)) {
      intInstances = cnf.intSMTP_Instances;
      blnRoundRobin = cnf.blnSMTP_RoundRobin;
    }

    if (strID.equals(ID_FWD)) {
      intInstances = cnf.intFWD_Instances;
      blnRoundRobin = cnf.blnFWD_RoundRobin;
    }

    if (strID.equals(ID_MPA)) {
      intInstances = cnf.intMPA_Instances;
      blnRoundRobin = cnf.blnMPA_RoundRobin;
    }

    // Only the capacity is set here. The instances themselves are added later through addInstance.
    vecInstances = new Vector(intInstances);
    // kickThread waits on this lock object until run() reports success or failure.
    loThreadStarted = new LockObject();

    // The container is usable only with at least one configured instance.
    return (intInstances > 0);
  }


  /**
   * Liefert {@code true} wenn der Container laeuft
   */
  public boolean isRunning() {
    return (!blnDisposed && blnIsRunning);
  }
  

  /**
   * Container-Thread starten und warten bis er gestartet ist
   */
  protected void kickThread() {

    // Reset before starting, so that only run() setting it counts as a successful start.
    blnIsRunning = false;

    thrd = new Thread(this, getThreadName());
    thrd.setPriority(Thread.MIN_PRIORITY);
    thrd.start();

    // Blocks until run() notifies. run() must notify on failure as well, or this call never
    // returns.
    loThreadStarted.lo_wait();

    // A failed start disposes the whole container, including any instances already added.
    if (!blnIsRunning) {
      dispose();

      throw new InitializationException();
    }
  }
  

  public abstract void run();
  
}
