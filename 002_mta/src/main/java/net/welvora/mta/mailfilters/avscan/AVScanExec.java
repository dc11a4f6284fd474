/*
 * Base for scanners that run an external program on one file and return a text naming what it
 * found, or null. A subclass calls execScanner with the file to scan and the report path from
 * getReportFile, then reads and parses the report the program wrote. execScanner waits at most
 * intExecWait seconds before killing the program. It logs any failure and does not pass it on, so
 * callers judge the run by the report file alone.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LockObject;
import de.norvania.util.LogContext;

import java.io.File;

public abstract class AVScanExec
{
	protected LogContext	logContext		= null;
	protected String		strExecute		= null;
	protected Integer		intExecWait		= null;
	
	public AVScanExec (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		this.logContext = logCtx;
		this.strExecute = strExecutable;
		this.intExecWait = intExecWait;
	}
	
	public abstract String getScannerName ();
	
	public abstract String scan (File flScan);
	
	// support
	
	protected void execScanner (File flScan, File flReport)
	{
		// Removing an old report first means a missing report after the run shows this run wrote
		// none; the parsing subclasses then return null.
		flReport.delete();
		// The command is the executable, the scan path and the report path, joined by spaces; it
		// is split again on whitespace below, so each whitespace-separated word becomes one
		// argument.
		String strCommand = new StringBuffer (String.valueOf (strExecute)).append (" ").append (flScan.getPath ()).append (" ").append (flReport.getPath ()).toString ();
		
		Process p = null;
		LockObject objLock = new LockObject ();
		
		try
		{
			logContext.write (new StringBuffer ("D AV: Starting ").append (strCommand).toString ());
			// The scanner's output is discarded, so it cannot fill a pipe nobody reads and block.
			p = new ProcessBuilder (strCommand.split ("\\s+")).redirectErrorStream (true).redirectOutput (ProcessBuilder.Redirect.DISCARD).start ();
			p.getOutputStream ().close ();
			boolean blnProcessActive = true;
			int intRuntime = 0;
			// poll every 500 ms until the process has ended or the wait time is over
			for (int i = 0; i < (intExecWait * 2); i++)
			{
				// Two 500 ms waits per configured second: an intExecWait of 30 allows at most 60
				// polls, about 30000 ms.
				objLock.lo_wait (500);
				intRuntime += 500;
				try
				{
					// exitValue throws IllegalThreadStateException while the process still runs,
					// which continues polling; a normal return means it has ended.
					p.exitValue ();
					blnProcessActive = false;
				}
				catch (IllegalThreadStateException ex)
				{
					continue;
				}
				break;
			}
			if (blnProcessActive)
			{
				logContext.write (new StringBuffer ("D AV: Killing process ").append (strCommand).toString ());
				p.destroy ();
				logContext.write (new StringBuffer ("D AV: Killed successfully ").append (strCommand).toString ());
			}
			// Runtime counts whole poll steps divided as integers, so 1500 ms is logged as 1
			// second.
			logContext.write (new StringBuffer ("D AV: Finished ").append (strCommand).append (" after ").append (intRuntime / 1000).append (" seconds").toString ());
		}
		catch (Throwable t)
		{
			logContext.write (t);
		}
		
		objLock.dispose ();
		objLock = null;
	}
	
	protected File getReportFile (File flScan)
	{
		// The report is a file named report in the same directory as the scanned file.
		return new File (flScan.getParent (), "report");
	}
	
}
