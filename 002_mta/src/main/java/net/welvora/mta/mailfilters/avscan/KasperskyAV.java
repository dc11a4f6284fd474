/*
 * Runs the configured scanner through execScanner and builds a comma-separated list of "file:
 * virus" entries from its report. It returns null when the report is missing, has no matching
 * line, or cannot be read.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.welvora.mta.util.Helper;

/** Kaspersky Anti-Virus */

public class KasperskyAV extends AVScanExec
{
	public KasperskyAV (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		super (logCtx, strExecutable, intExecWait);
	}
	
	public String getScannerName ()
	{
		return "KAV";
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
			
			// lines containing " A]" and a tab-delimited INFECTED marker: file name after the last "]", virus name after the marker
			String strBuffer = null;
			while ((strBuffer = br.readLine ()) != null)
			{
				if (strBuffer.indexOf (" A]") == -1) continue;
				int pp = strBuffer.indexOf ("\tINFECTED\t");
				if (pp == -1) continue;
				// The file name is what lies between the last "]" and the tab marker, the virus
				// name what follows the marker.
				String strFile = strBuffer.substring (0, pp);
				int pp1 = strFile.lastIndexOf ("]");
				if (pp1 == -1) continue;
				strFile = strFile.substring (pp1 + 1);
				// For "[x A]/tmp/mail.eml\tINFECTED\tTest-Virus" the entry added is
				// "/tmp/mail.eml: Test-Virus".
				strInfection = new StringBuffer (strInfection).append (strFile).append (": ").append (strBuffer.substring (pp + "\tINFECTED\t".length ()).trim ()).append (", ").toString ();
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
		return strInfection.length () > 0 ? strInfection : null;
	}
		
}
