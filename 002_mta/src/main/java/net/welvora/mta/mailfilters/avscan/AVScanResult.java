/*
 * Holds one scan outcome: scanner name, infection text, infection flag.
 */
package net.welvora.mta.mailfilters.avscan;

public class AVScanResult
{
	public String	strScannerName	= null;
	public String	strInfection	= null;
	public boolean	blnHasInfection	= false;
}
