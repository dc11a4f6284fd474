/*
 * Runs the configured scanner through execScanner and reads one block of its report, from the
 * first "*** Possible virus found" line up to the next empty line. It returns the virus names from
 * that block as a comma-separated list. It returns null when the report is missing, nothing
 * matches, or the report cannot be read.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.welvora.mta.util.Helper;

/** Norman AV Client for Linux Workstation */

public class NormanAV extends AVScanExec
{
	public NormanAV (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		super (logCtx, strExecutable, intExecWait);
	}
	
	public String getScannerName ()
	{
		return "NVC";
	}
	
	public String scan (File flScan)
	{
		File flReport = getReportFile (flScan);
		execScanner (flScan, flReport);
		if (!flReport.exists ()) return null;
		
		String strInfection = "";
		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader (new FileReader (flReport));
			
			// from the first "*** Possible virus found" line up to the next empty line
			String strBuffer = null;
			boolean blnFound = false;
			while ((strBuffer = br.readLine ()) != null)
			{
				if (strBuffer.startsWith ("*** Possible virus found")) blnFound = true;
				if (!blnFound) continue;
				// The first empty line after the start marker ends the block, so later findings
				// are not read.
				if (strBuffer.length () == 0) break;
				if (!strBuffer.startsWith ("*** ")) continue;
				// Lines about archives that could not be unpacked or scan errors name no virus and
				// are skipped.
				if (strBuffer.indexOf ("Could not unpack archive") != -1) continue;
				if (strBuffer.indexOf ("Error during scanning of") != -1) continue;
				int pp = strBuffer.indexOf (flScan.getName ());
				if (pp == -1) continue;
				// pp + 2 starts at the space after " :", which trim removes: "*** /tmp/mail.eml :
				// Test-Virus" yields "Test-Virus".
				pp = strBuffer.indexOf (" : ");
				strInfection = new StringBuffer (strInfection).append (strBuffer.substring (pp + 2).trim ()).append (", ").toString ();
			}
			
			// Drops the trailing ", " of the last entry.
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
		return strInfection.length () != 0 ? strInfection : null;
	}
}
