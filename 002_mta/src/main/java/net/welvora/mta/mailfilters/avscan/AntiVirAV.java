/*
 * Runs the configured scanner through execScanner and turns its report into a comma-separated list
 * of "file: virus" entries. It returns null when the report is missing, holds no usable alert
 * line, or cannot be read.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.welvora.mta.util.Helper;

/** AntiVir (Linux workstation) */

public class AntiVirAV extends AVScanExec
{
	public AntiVirAV (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		super (logCtx, strExecutable, intExecWait);
	}
	
	public String getScannerName ()
	{
		return "AntiVir";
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
			
			// "ALERT:" lines carry the virus name in [...] and the file between " --> " and " <<< "
			String strBuffer = null;
			while ((strBuffer = br.readLine ()) != null)
			{
				strBuffer = strBuffer.trim ();
				if (!strBuffer.startsWith ("ALERT:")) continue;
				int pp1 = strBuffer.indexOf ("[");
				if (pp1 == -1) continue;
				// Searching from pp1 + 2 requires at least one character inside the brackets; for
				// "ALERT: [Test-Virus] ..." strWorm becomes "Test-Virus".
				int pp2 = strBuffer.indexOf ("]", pp1 + 2);
				if (pp2 == -1) continue;
				String strWorm = strBuffer.substring (pp1 + 1, pp2).trim ();
				pp1 = strBuffer.indexOf (" --> ");
				pp2 = strBuffer.indexOf (" <<< ");
				// Lines lacking either marker, or with them in reverse order, are skipped instead
				// of making substring fail.
				if ((pp1 > pp2) || (pp1 == -1) || (pp2 == -1)) continue;
				// pp1 + 5 skips the five characters of " --> ", so for "... --> a.exe <<< ..."
				// strFile is "a.exe".
				String strFile = strBuffer.substring (pp1 + 5, pp2);
				strInfection = new StringBuffer (strInfection).append (strFile).append (": ").append (strWorm).append (", ").toString ();
			}
			
			// Drops the trailing ", " of the last entry: "a: X, b: Y, " becomes "a: X, b: Y".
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
		// An empty result, also after a read error, is returned as null.
		return strInfection.length () > 0 ? strInfection : null;
	}
	
}
