/*
 * Scanner that runs no program: the executable setting is read as a flag, and "true" in any letter
 * case makes every scan report a fixed infection text; any other value reports none.
 */
package net.welvora.mta.mailfilters.avscan;

import de.norvania.util.LogContext;

import java.io.File;

/** Dummy implementation for debugging purpose. Reports an infection if configured with "true". */

public class DummyScan extends AVScanExec
{
	boolean	blnSimulateInfection	= false;
	
	public DummyScan (LogContext logCtx, String strExecutable, Integer intExecWait)
	{
		super (logCtx, strExecutable, intExecWait);
		// strExecutable must be non-null here; otherwise construction fails.
		blnSimulateInfection = strExecutable.equalsIgnoreCase ("true");
	}
	
	public String getScannerName ()
	{
		return new StringBuffer ("Dummy ").append (blnSimulateInfection ? " (infect)" : " (not infect)").toString ();
	}
	
	public String scan (File flScan)
	{
		if (blnSimulateInfection) return "(Dummy infection)";
		else return null;
	}
	
}
