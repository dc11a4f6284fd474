/*
 * Plain public fields shared with scripts: trap receiver, configuration directory and header
 * table.
 */
package net.welvora.mta.scripting;

import java.util.Hashtable;

public class ScriptParameters
{
	public String    strTrapReceiver = "postmaster";
	public String    strConfigDir    = null;
	public Hashtable hshHeaders      = null;
}
