/*
 * Starts and supervises a mail server process. Construction runs init(), which loads the
 * configuration, opens the log, restores saved statistics, brings up the remote storage manager
 * and licence check, then creates the POP3, SMTP, FWD and MPA containers, the POP3 fetcher and an
 * optional importer, a low-priority watchdog thread and an optional web backend. The watchdog
 * polls marker files in the working directory and several timers, and turns them into events
 * posted on the static MTAEventQueue. This object is registered on that queue, so mtaEvent
 * receives those events back and performs shutdown, in-process restart, exit for a full restart,
 * storage cleanup or postmaster alerts. dispose() tears down what init() built, and init() calls
 * it itself whenever a startup step fails.
 */
package net.welvora.mta.main;

import de.norvania.util.Application;
import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.event.CleanupEvent;
import net.welvora.mta.event.KickForwarder;
import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.event.PostmasterAlert;
import net.welvora.mta.event.RescanEvent;
import net.welvora.mta.event.RestartEvent;
import net.welvora.mta.event.RestartFullyEvent;
import net.welvora.mta.event.ShutdownEvent;
import net.welvora.mta.storage.RemoteStorageManager_Server;
import net.welvora.mta.storage.StorageException;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.util.Helper;

import org.xbill.Task.WorkerThread;

/**
 * The WelvoRa Main Class
 * 
 * The main class creates the base WelvoRa.
 * It's able to handle start and stop, and manages the Server containers.
 * 
 * @see ServerContainer
 * @see MTAEventQueue
 * @see Configuration
 */

public class WelvoRa extends Application
implements Runnable, MTAEventListener, Constants {
	/**
	 * Null until createLogContext succeeds and again after dispose; init also assigns it to
	 * Configuration.logContext and passes it to MTAEventQueue.setConfiguration.
	 */
	private LogContext logContext = null;
	private Configuration cnfConfig = null;

	/**
	 * Holds the server containers in creation order; dispose walks it by index and disposes each
	 * one.
	 */
	private Vector vecContainers = null;
	
	/**
	 * The current watchdog thread; the watchdog loop keeps running only while it is the thread
	 * stored here, so clearing or replacing this field stops an older watchdog.
	 */
	private Thread thrd = null;
	private boolean blnIsRunning = false;
	/**
	 * The watchdog sleeps on this object between passes, and dispose notifies it so that sleep
	 * ends early.
	 */
	private LockObject objLock = null;
	private RemoteStorageManager_Server rsmManager = null;

	private POP3_Fetchmail popFetchmail = null;
	private ML_Import mlImport = null;
	
	/**
	 * Stays null when the web backend's constructor throws, and dispose only disposes it when set.
	 */
	private net.welvora.httpd.main.WelvoRa ztHTTPD = null;
	
	/** Creates the WelvoRa object. */
	public WelvoRa() {
		super();
		// The thread name is changed only for the duration of init() and reset afterwards.
		setThreadName("ZT-MTA");
		init();
		resetThreadName();
	}


	/**
	 * Builds the log from the configured path, prefix and suffix, then applies formats, filters
	 * and retention settings. An empty screen filter is replaced by the file filter, and this
	 * replacement is written back into the shared configuration object. Returns null when the log
	 * file cannot be opened, and init treats that as fatal.
	 */
	private LogContext createLogContext() {
		LogContext log = null;
		
		if (cnfConfig.strLogScrn_Options.length() == 0) {
			cnfConfig.strLogScrn_Options = cnfConfig.strLogFile_Options;
		}
		try {
			log = new LogContext(
								cnfConfig.strLogFile_Path,
								cnfConfig.strLogFile_Praefix,
								cnfConfig.strLogFile_Suffix);
			log.setDateFormat(cnfConfig.strLogFile_DateFormat);
			log.setTimeFormat(cnfConfig.strLogFile_TimeFormat);
			log.setFilter_File(cnfConfig.strLogFile_Options);
			log.setFilter_Screen(cnfConfig.strLogScrn_Options);
			log.setYesterdayFile(cnfConfig.strLogFile_Yesterday);
			log.setLogfileKeep(cnfConfig.intLogFile_Keep);
			log.write("# Logfile opened");
		} catch (IOException e) {
			System.err.println("Cannot open logfile");
			System.err.println(e);
			return null;
		}
		
		return log;
	}
	
		
	/**
	 * Creates the containers in the fixed order POP3, SMTP, FWD, MPA, then the fetcher, and the
	 * importer only when enabled. The first failure returns false at once; containers created
	 * before it remain in vecContainers, so the dispose that init calls on false still reaches
	 * them. An InitializationException returns without a log entry here, while any other Throwable
	 * is logged first.
	 */
	private boolean createServerContainers() {
		vecContainers = new Vector(3);

		try {
			logContext.write("# Starting POP3 container");
			ServerContainer sc = new POP3_ServerContainer();
			vecContainers.addElement(sc);
		} catch (InitializationException e) {
			return false;
		} catch (Throwable t) {
			logContext.write("? Unhandled exception during creation of POP3 server container", t);
			return false;
		}
		
		try {
			logContext.write("# Starting SMTP container");
			ServerContainer sc = new SMTP_ServerContainer();
			vecContainers.addElement(sc);
		} catch (InitializationException e) {
			return false;
		} catch (Throwable t) {
			logContext.write("? Unhandled exception during creation of SMTP server container", t);
			return false;
		}
		
		try {
			logContext.write("# Starting FWD container");
			ServerContainer sc = new FWD_ServerContainer();
			vecContainers.addElement(sc);
		} catch (InitializationException e) {
			return false;
		} catch (Throwable t) {
			logContext.write("? Unhandled exception during creation of FWD server container", t);
			return false;
		}
		
		try {
			logContext.write("# Starting MPA server container");
			ServerContainer sc = new MPA_ServerContainer();
			vecContainers.addElement(sc);
		} catch (InitializationException e) {
			return false;
		} catch (Throwable t) {
			logContext.write("? Unhandled exception during creation of MPA server container", t);
			return false;
		}
		
		try {
			logContext.write("# Starting POP3 fetchmail");
			popFetchmail = new POP3_Fetchmail();
		} catch (Throwable t) {
			logContext.write("? Unhandled exception during creation of POP3 Fetcher", t);
			return false;
		}

		// When import is disabled mlImport stays null, and dispose skips it.
		if (cnfConfig.blnMailImportEnabled) {
			logContext.write("# Starting mail import process");
			try {
				mlImport = new ML_Import();
			} catch (Throwable t) {
				logContext.write("? Unhandled exception during creation of MailImport", t);
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * This method disposes the WelvoRa.
	 * It terminates the Watchdog process,
	 * stops all Container Servers,
	 * destroys all Threads and cleans up
	 * all data structures. 
	 **/
	public void dispose() {
		if (logContext != null) {
			logContext.setSlowDown(0);
		}
		blnDisposed = true;

		// Clears blnIsRunning, wakes the watchdog's wait and drops thrd, so the watchdog leaves at
		// its next loop check. This must happen before objLock is disposed below, since the
		// wake-up goes through it.
		Thread t = thrd;
		if (t != null) {
			blnIsRunning = false;
			objLock.lo_notify();
			thrd = null;
		}

		if (objLock != null) {
			objLock.dispose();
			objLock = null;
		}
		
		if (popFetchmail != null) {
			logContext.write("D Initiating dispose POP3 Fetchmail");
			popFetchmail.dispose();
			popFetchmail = null;
		}

		if (mlImport != null) {
			logContext.write("D Initiating dispose MailImport");
			mlImport.dispose();
			mlImport = null;
		}

		// Containers are disposed in creation order; the vector is then emptied and set to null,
		// so a second dispose skips this block.
		if (vecContainers != null) {
			for (int i=0;i<vecContainers.size();i++) {
				ServerContainer sc = (ServerContainer)vecContainers.elementAt(i);
				logContext.write("D Initiating dispose "+sc.getClass().getName());
				sc.dispose();
			}
			vecContainers.removeAllElements();
			vecContainers = null;
		}

		if (rsmManager != null) {
			logContext.write("D Initiating dispose RSM Manager");
			rsmManager.dispose();
			rsmManager = null;
		}
		
		// The log is closed only after the components above, so their disposal messages can still
		// be written.
		if (logContext != null) {
			logContext.write("# Stopped ---------------------------");
			logContext.dispose();
			logContext = null;
		}
		
		if (ztHTTPD != null) {
			ztHTTPD.dispose();
			ztHTTPD = null;
		}
		
		// These two static disposals run on every call, even when init stopped early; the next
		// init calls MTAEventQueue.addListener and Configuration.getConfig again.
		MTAEventQueue.dispose();
		Configuration.dispose();
	}
	
	/**
	 * Returns the copyright string
	 */
	public final static String getCopyRight() {
		return COPYRIGHT;
	}
	
	/**
	 * Returns the version string
	 */
	public final static String getVersion() {
		// Builds an OS description from system properties, for example os.name X, os.version 1.2
		// and os.arch Y give "X v1.2 (Y)". A non-empty strFakedOS replaces that whole description.
		// Because it reads Configuration.getConfig(), main can print it before any instance
		// exists.
		Properties properties = System.getProperties();
		String s = properties.getProperty("os.name");
		s += " v"+properties.getProperty("os.version");
		s += " ("+properties.getProperty("os.arch")+")";
		String strFakedOS = Configuration.getConfig().strFakedOS;
		if (strFakedOS.length() > 0) {
			s = strFakedOS;
		}
		return PRODUCT_NAME+" "+VERSION+" "+s;
	}
	
	
	/** WelvoRa central init method.  */
	private void init() {
		// Each failing step below calls dispose and returns, so the object is still constructed
		// but stopped; main only reacts to a thrown Throwable.
		blnDisposed = false;
		
		// Registered first, so this object is already a listener when the startup alert is posted
		// at the end.
		MTAEventQueue.addListener(this);
		objLock = new LockObject();
		
		cnfConfig = Configuration.getConfig();
		if (cnfConfig == null) {
			dispose();
			return;
		}

		WorkerThread.setMaxThreads(50);
		logContext = createLogContext();
		if (logContext == null) {
			dispose();
			return;
		}
		// Read once the log is open, because a read error is written to it.
		stats_read();
		// The log and configuration are shared with Configuration and the event queue before the
		// storage manager and the containers are built.
		Configuration.logContext = logContext;
		MTAEventQueue.setConfiguration(logContext, cnfConfig);
		
		sysinfo();
		
		try {
			logContext.write("# loading storage manager");
			
			// Construction is followed by a quota cleanup and cleanup(true); the periodic
			// CleanupEvent later uses cleanup(false). Any Throwable here is logged and aborts
			// startup.
			rsmManager = new RemoteStorageManager_Server();
			rsmManager.quotaCleanup();
			rsmManager.cleanup(true);
		} catch (Throwable t) {
			logContext.write("? Error loading storage manager", t);
			dispose();
			return;
		}

		try {
			rsmManager.licenceCheck();
		} catch (StorageException e) {
			logContext.write("? Error during licence check", e);
			dispose();
			return;
		}
		
		try {
			// An InitializationException aborts startup without an entry written here.
			rsmManager.initRemoteControl();
		} catch (InitializationException e) {
			dispose();
			return;
		}
		
		if (!createServerContainers()) {
			dispose();
			return;
		}
		
		// blnIsRunning is set before start() so the loop condition already holds on the thread's
		// first check.
		thrd = new Thread(this);
		thrd.setName("Watchdog");
		thrd.setPriority(Thread.MIN_PRIORITY);
		blnIsRunning = true;
		thrd.start();
		logContext.write("# Waiting for threads coming up");
		// This local shadows the field and nothing else holds it, so lo_wait acts as a plain pause
		// of up to 2000 ms before startup continues.
		LockObject objLock = new LockObject();
		objLock.lo_wait(2000);
		objLock.dispose();
		
		try {
			// mode flags for the embedded web backend
			long AMODE = 8L;
			AMODE |= 2L;
			ztHTTPD = new net.welvora.httpd.main.WelvoRa(AMODE, "webres/");
		} catch (Throwable e) {
			logContext.write("D Web backend not available");
		}
		
		logContext.write("# Started ---------------------------");
		// The alert is handled by the PostmasterAlert branch of mtaEvent.
		if (cnfConfig.blnNotify_Startup) {
			MTAEventQueue.postEvent(new PostmasterAlert("Welvora started"));
		}
	}
	
	
	/**
	 * Runs the server.
	 * The server console displays information about
	 * the starting and working state of the server.
	 * If something bad happens, a short error message
	 * is displayed.
	 */
	public static void main(String[] args) {
		// "-version" is recognised only as the first argument; it prints name and version and
		// exits with 0 before the configuration or the log is touched.
		if ((args.length > 0) && (args[0].equals("-version"))) {
			System.out.println(PRODUCT_NAME+" "+VERSION);
			System.exit(0);
		}

		System.out.println(getVersion());
		System.out.println(COPYRIGHT);
		WelvoRa z = null;
		try {
			z = new WelvoRa();
		} catch (Throwable t) {
			if ((z != null) && (z.logContext != null)) {
				z.logContext.write("? Unhandled exception in .init():", t);
				z.logContext.dispose();
			} else {
				System.out.println("Unhandled exception in .init():");
				t.printStackTrace();
			}
		}
	}


	/**
	 * MTA events are handled here.
	 * The events are sent by the containers,
	 * by the watchdog or by the POP3 deliverer.
	 */
	public void mtaEvent(MTAEvent e) {
		// Dispatches on the event type in a fixed order; the first match handles the event and
		// returns, and any other event is ignored. A shutdown exits with status 0 and writes no
		// statistics, while a full restart writes them and exits with status 50.
		if (e instanceof ShutdownEvent) {
			dispose();
			System.exit(0);
			return;
		}
		if (e instanceof RestartEvent) {
			// Statistics are written before dispose, so the next init's stats_read can restore
			// them.
			stats_write();
			dispose();
			if (cnfConfig.blnRunFinalizers) {
				Runtime.getRuntime().runFinalization();
				System.gc();
			}
			// init reloads cnfConfig and builds a new log, storage manager, containers and
			// watchdog thread inside the same process.
			init();
			return;
		}
		if (e instanceof RestartFullyEvent) {
			stats_write();
			dispose();
			System.exit(50);
			return;
		}
		if (e instanceof CleanupEvent) {
			rsmManager.quotaCleanup();
			rsmManager.cleanup(false);
			return;
		}
		if (e instanceof RescanEvent) {
			// A rescan is not handled here; it is turned into a KickForwarder event on the queue.
			MTAEventQueue.postEvent(new KickForwarder());
			return;
		}
		if (e instanceof PostmasterAlert) {
			// Builds a mail to "postmaster" with an empty sender address. With system name "mx1"
			// the subject is "<product> <version>@mx1" and the sender name is "mx1"; without one
			// it is "Alert from <product> <version>". Unlike getVersion, the body's OS line
			// ignores strFakedOS.
			PostmasterAlert pma = (PostmasterAlert)e;
			Mail m = new Mail(logContext, cnfConfig, rsmManager);
			String strVersion = PRODUCT_NAME+" "+VERSION;

			StringBuffer strb = new StringBuffer();
			if (cnfConfig.strSystemName.length() > 0) {
				strb.append(strVersion);
				strb.append("@");
				strb.append(cnfConfig.strSystemName);
				m.setSubject(strb.toString());
				m.setMailFrom_Name(cnfConfig.strSystemName);
			} else {
				strb.append("Alert from ");
				strb.append(strVersion);
				m.setSubject(strb.toString());
				m.setMailFrom_Name(strVersion);
			}
			
			// The same buffer is reused for the body, and its lines end in CRLF.
			strb.setLength(0);
			strb.append("Message:\r\n");
			strb.append("-----------------------------------------------------\r\n");
			strb.append(pma.strMessage);
			strb.append("\r\n");
			strb.append("-----------------------------------------------------\r\n");
			strb.append(strVersion);
			strb.append(" ");
			Properties properties = System.getProperties();
			strb.append(properties.getProperty("os.name"));
			strb.append(" v");
			strb.append(properties.getProperty("os.version"));
			strb.append(" (");
			strb.append(properties.getProperty("os.arch"));
			strb.append(")\r\n");

			m.setMailFrom_EMail("");
			m.setMailTo_EMail("postmaster");
			m.setContent(strb.toString());
			m.store();
			return;
		}
	}


	/**
	 * Calls the watchdog.
	 */
	public void run() {
		// If watchdog() throws, the error is logged; if that logging throws as well, for example
		// because the log is already gone, the error goes to standard output and Helper.writeLog
		// instead. In both cases the thread ends and no new watchdog is started here.
		boolean blnLogged = false;
		Throwable thrwError = null;
		
		try {
			watchdog();
		} catch (Throwable t) {
			thrwError = t;
			try {
				logContext.write("? Unhandled exception", t);
				logContext.write("? Watchdog is stopped");
				blnLogged = true;
			} catch (Throwable e) { }
		}
		if (!blnLogged && (thrwError != null)) {
			System.out.println("WelvoRa Watchdog error, stop");
			thrwError.printStackTrace();
			Helper.writeLog("WelvoRa Watchdog error, stop");
			Helper.writeLog(thrwError);
		}
	}


	/**
	 * Reads the statistics from file
	 * and deletes the file.
	 */
	private void stats_read() {
		// The file in the working directory is consumed once: it is deleted after reading, deleted
		// unread when blnKeepStats is off, and still deleted when reading fails. Only its first
		// line is imported.
		File f = new File("stats.$$$");
		if (!f.exists()) {
			return;
		}

		if (!cnfConfig.blnKeepStats) {
			f.delete();
			return;
		}
		
		try (BufferedReader br = new BufferedReader(new FileReader("stats.$$$"))) {
			cnfConfig.statrec.recordImport(br.readLine());
		} catch (IOException e) {
			logContext.write("? Cannot read statistics record", e);
		}
		
		f.delete();
	}
	
	
	/**
	 * Writes the statistics to file.
	 * The file will be read at the next startup.
	 */
	private void stats_write() {
		// Overwrites the file with the single line from recordExport, which stats_read reads back
		// with readLine. Within this class it is called only from the two restart branches of
		// mtaEvent.
		if (!cnfConfig.blnKeepStats) {
			return;
		}
		
		try {
			PrintWriter pw = new PrintWriter(new FileWriter("stats.$$$"));
			pw.println(cnfConfig.statrec.recordExport());
			pw.flush();
			pw.close();
		} catch (IOException e) {
			logContext.write("? Cannot write statistics record", e);
		}
	}


	/**
	 * Writes some additional information to the logfile.
	 */
	private void sysinfo() {
		Properties properties = System.getProperties();

		logContext.write("# ---------------------------------------------------------------------------");
		logContext.write("# "+PRODUCT_NAME+" "+VERSION);
		logContext.write("# Operating System: "+properties.getProperty("os.name")
					+", "+properties.getProperty("os.version")
					+", "+properties.getProperty("os.arch"));
		logContext.write("# Java System     : "+properties.getProperty("java.version")
					+", "+properties.getProperty("java.vendor"));
		// totalMemory is the heap currently allocated to the JVM, not its maximum.
		logContext.write("# Available Memory: "+Helper.formatMemoryString(Runtime.getRuntime().totalMemory()));
		logContext.write("# Timezone used   : "+cnfConfig.strTimeZone);
		logContext.write("# Locale used     : "+Locale.getDefault());
		logContext.write("# Nameservers     : "+cnfConfig.strNameServer);
		logContext.write("# Licence         : "+cnfConfig.lic.toString());
		logContext.write("# ---------------------------------------------------------------------------");
	}


	/**
	 * The idea behind the Watchdog is to leave some cycles
	 * to check for some conditions, which will shutdown,
	 * or restart ZT, or perform some file cleanup or quota check.
	 * The Watchdog runs as long as ZT itself is running.
	 */
	private void watchdog() {
		logContext.write("D Started");

		File flShutdown= new File("shutdown");
		File flRestart = new File("restart");
		File flFullRestart = new File("fullrestart");
		File flCleanup = new File("cleanup");
		File flRescan = new File("rescan");
		File flLicCheck = new File("liccheck");
		
		File flDebugDump = new File("debugdump");

		// Markers left over from an earlier run are deleted first, so they cannot trigger an
		// action right away.
		flShutdown.delete();
		flRestart.delete();
		flFullRestart.delete();
		flCleanup.delete();
		flRescan.delete();
		flLicCheck.delete();
		flDebugDump.delete();

		// All timers start at the current time, so every periodic action waits one full interval
		// before its first run.
		long lngLastCleanup = TimeFactory.getTime();
		long lngLastSemCheck = lngLastCleanup;
		long lngLastMemCheck = lngLastCleanup;
		long lngLastLicCheck = lngLastCleanup;
		// A local copy, since dispose() sets objLock to null while this loop may still run.
		LockObject loWait = objLock;
		
		// Each pass is paced by the one-second wait at the bottom, and dispose() ends the loop by
		// clearing blnIsRunning and notifying objLock, which cuts that wait short. It also drops
		// thrd, so after a restart only the new watchdog goes on, even with blnIsRunning set again.
		while (blnIsRunning && (thrd == Thread.currentThread())) {
			long lngCurrentTime = TimeFactory.getTime();
			
			// Shutdown, restart and full restart are checked in that order and each breaks out of
			// the loop; rescan does not. If both "shutdown" and "restart" exist, only the shutdown
			// marker is deleted and acted on, and the next watchdog deletes the other marker at
			// its start.
			if (lngCurrentTime - lngLastSemCheck > cnfConfig.intSemaphoreCheck) {
				if (flShutdown.exists()) {
					flShutdown.delete();
					logContext.write("# Shutdown initiated");
					MTAEventQueue.postEvent(new ShutdownEvent());
					break;
				}
				if (flRestart.exists()) {
					flRestart.delete();
					logContext.write("# Restart initiated");
					MTAEventQueue.postEvent(new RestartEvent());
					break;
				}
				if (flFullRestart.exists()) {
					flFullRestart.delete();
					logContext.write("# Full restart initiated");
					MTAEventQueue.postEvent(new RestartFullyEvent());
					break;
				}
				if(flRescan.exists()) {
					flRescan.delete();
					logContext.write("# Rescan initiated");
					MTAEventQueue.postEvent(new RescanEvent());
				}
				
				if (cnfConfig.blnRestartWhenConfigChanged && Configuration.isModified()) {
					logContext.write("# Restart initiated by config change");
					MTAEventQueue.postEvent(new RestartEvent());
					break;
				}

				lngLastSemCheck = lngCurrentTime;
			}
			
			
			// intMailCleanup is in minutes, for example 15 gives 15 * 60 * 1000 = 900000 ms; the
			// "cleanup" marker forces a run at once, and deleting it when absent has no effect.
			if ((lngCurrentTime - lngLastCleanup > (cnfConfig.intMailCleanup * 60L * 1000L))
				|| (flCleanup.exists())) {
				flCleanup.delete();
				MTAEventQueue.postEvent(new CleanupEvent());
				lngLastCleanup = lngCurrentTime;
			}


			// intMemorycheck is in seconds and 0 disables the check, for example 300 gives 300000
			// ms. The timestamp is taken after finalization and GC, so their duration does not
			// count toward the next interval.
			if ((cnfConfig.intMemorycheck != 0)
			&& (lngCurrentTime - lngLastMemCheck > (cnfConfig.intMemorycheck * 1000L))) {
				if (cnfConfig.blnMemorycheck_finalisation) {
					logContext.write("D Memcheck:finalizer");
					Runtime.getRuntime().runFinalization();
				}
				if (cnfConfig.blnMemorycheck_gc) {
					logContext.write("D Memcheck:GC");
					System.gc();
				}
				long lngMemTotal, lngMemFree;
				lngMemTotal = Runtime.getRuntime().totalMemory()/1024;
				lngMemFree = Runtime.getRuntime().freeMemory()/1024;
				logContext.write("! Mem. total "
				+ lngMemTotal
				+ "kB used: " + (lngMemTotal - lngMemFree) + "kB");

				lngLastMemCheck = TimeFactory.getTime();
			}
			// The memory figures in the statistics are updated on every pass, whether or not the
			// logged check ran.
			cnfConfig.statrec.lngMemory_total = Runtime.getRuntime().totalMemory();
			cnfConfig.statrec.lngMemory_free = Runtime.getRuntime().freeMemory();
			
			// The licence is checked every 30 minutes (1000 * 60 * 30 = 1800000 ms) or when the
			// "liccheck" marker exists.
			if (((lngCurrentTime - lngLastLicCheck) > (1000*60*30)) || flLicCheck.exists()) {
				flLicCheck.delete();
				rsmManager.licenceCheck();
				lngLastLicCheck = lngCurrentTime;
			}

			// This one-second wait sets the resolution of all the intervals above.
			loWait.lo_wait(1000);
		}
		
		// logContext can already be null here if dispose ran before the loop ended.
		if (logContext != null) {
			logContext.write("# Watchdog closed without error");
		}
	}

}
