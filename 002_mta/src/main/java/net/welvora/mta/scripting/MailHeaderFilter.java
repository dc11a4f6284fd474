/*
 * Gives script subclasses read access to message headers held in the header table of a
 * ScriptParameters instance, and declares the message actions (copy, delete, spam marking,
 * readdressing, rejection) a script may call.
 */
package net.welvora.mta.scripting;

import java.util.Enumeration;

abstract public class MailHeaderFilter
{
	private ScriptParameters sp                        = null;
	
	/**
	 * Hashtable.get yields null for an absent key and throws NullPointerException for a null key.
	 */
	public String getHeader_Content( String strKey )
	{
		return( ( String ) sp.hshHeaders.get( strKey ) );
	}
	public Enumeration getHeader_Keys( String strKey )
	{
		return( sp.hshHeaders.keys() );
	}
	
	public void message_copy_to( String strReceiver )
	{
		
	}
	public void message_delete()
	{
		
	}
	public void message_mark_as_spam()
	{
		
	}
	public void message_move_as_spam()
	{
		
	}
	public void message_readdress_to( String strReceiver )
	{
		
	}
	public void reject_permanent( String strMessage )
	{
		
	}
	public void reject_temporary( String strMessage )
	{
		
	}
	@SuppressWarnings("UnusedDeclaration")
	public void setTrapReceiver( String strMail )
	{
		sp.strTrapReceiver = strMail;
	}
}
