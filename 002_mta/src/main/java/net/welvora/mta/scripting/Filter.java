/*
 * Base for script filters: keeps a trap receiver address, "postmaster" until setTrapReceiver
 * stores another string.
 */
package net.welvora.mta.scripting;

abstract public class Filter
{
	@SuppressWarnings("UnusedDeclaration")
	private String    strTrapReceiver           = "postmaster";
	
	@SuppressWarnings("ConstantConditions")
	public String getConfigDir()
	{
		return null;
	}
	
	@SuppressWarnings("UnusedParameters")
	public void setBayesProbability( double dblProbability )
	{
		// dummy
	}

	public void setTrapReceiver( String strMail )
	{
		strTrapReceiver = strMail;
	}
}
