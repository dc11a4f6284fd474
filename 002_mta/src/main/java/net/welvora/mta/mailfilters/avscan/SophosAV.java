/*
 * Runs the configured scanner through execScanner and takes the finding text from the first report
 * line starting with ">>>". It returns null when the report is missing, has no such line, or
 * cannot be read.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LogContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.welvora.mta.util.Helper;

public class SophosAV extends AVScanExec
{
	public SophosAV (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		super (logCtx, strExecutable, intExecWait);
	}
	
	public String getScannerName ()
	{
		return "SAV";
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
			
			// only the first line starting with ">>>" is evaluated
			String strBuffer = null;
			while ((strBuffer = br.readLine ()) != null)
			{
					if (!strBuffer.startsWith (">>>")) continue;
					String strCmpBuffer = strBuffer.toLowerCase ();
					// Both sides are lowercased so the path matches regardless of case; where it
					// is found marks the end of the text, and without it the whole rest of the
					// line is kept.
					String strCmpPath = flScan.getPath ().toLowerCase ();
					int pp = strCmpBuffer.indexOf (strCmpPath);
					if (pp == -1) pp = strBuffer.length ();
					// Index 4 skips the ">>> " prefix.
					strInfection = strBuffer.substring (4, pp);
					// remove filename and additional stuff
					pp = strInfection.indexOf ("found in file");
					if (pp == -1) pp = strInfection.length ();
					strInfection = strInfection.substring (0, pp).trim ();
					// Later ">>>" lines are not read, so at most one finding is reported.
					break;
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
