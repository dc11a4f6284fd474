/*
 * Runs the configured scanner through execScanner and collects the finding text from its report as
 * a comma-separated list. It returns null when the report is missing, has no matching line, or
 * cannot be read.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.welvora.mta.util.Helper;

/** Clam-AV */

public class ClamAV extends AVScanExec
{
	public ClamAV (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		super (logCtx, strExecutable, intExecWait);
	}
	
	public String getScannerName ()
	{
		return "CAV";
	}
	
	public String scan (File flScan)
	{
		File flReport = getReportFile (flScan);
		execScanner (flScan, flReport);
		if (!flReport.exists ()) return null;
		
		BufferedReader br = null;
		String strInfection = "";
		
		try
		{
			br = new BufferedReader (new FileReader (flReport));
			
			String strBuffer = null;
			boolean blnFound = false;
			
			// after "Scan started", collect the text following "<file>: " on lines ending in " FOUND"
			while ((strBuffer = br.readLine ()) != null)
			{
				// Once the "Scan started" line is seen, it and every later line are checked;
				// earlier lines are ignored.
				if (strBuffer.startsWith ("Scan started")) blnFound = true;
				if (!blnFound) continue;
				if (!strBuffer.endsWith (" FOUND")) continue;
				// The scanned file's name may appear anywhere in the line, not only at its start.
				int pp = strBuffer.indexOf (flScan.getName ());
				if (pp == -1) continue;
				// The + 2 skips the ": " after the name, so for "/tmp/mail.eml: Test-Virus FOUND"
				// the collected text is "Test-Virus FOUND", marker included.
				strInfection = new StringBuffer (strInfection).append (strBuffer.substring (pp + flScan.getName ().length () + 2).trim ()).append (", ").toString ();
			}
			// Drops the trailing ", " left by the last entry.
			if (strInfection.length () > 2)
			{
				strInfection = strInfection.substring (0, strInfection.length () - 2);
			}
		}
		catch (Throwable t)
		{
			logContext.write (t);
		}
		finally
		{
			Helper.close (br);
		}
		return strInfection.length () > 0 ? strInfection : null;
	}
}
