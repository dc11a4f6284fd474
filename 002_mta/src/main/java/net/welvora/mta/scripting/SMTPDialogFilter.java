/*
 * Base for filters run during the SMTP dialog: a subclass implements filter, which receives the
 * remote IP address, the sender address, the remote DNS name and the recipient list, and it may
 * call the reject and setter methods from there.
 */
package net.welvora.mta.scripting;

import java.net.InetAddress;

abstract public class SMTPDialogFilter
{
	@SuppressWarnings("UnusedDeclaration")
	private String  strTrapReceiver           = "postmaster";
	@SuppressWarnings("UnusedDeclaration")
	private String  strRejectPermanentMessage = null;
	@SuppressWarnings("UnusedDeclaration")
	private String  strRejectTemporaryMessage = null;
	@SuppressWarnings("UnusedDeclaration")
	private boolean blnAbortFilterChain       = false;

	public abstract void filter( InetAddress ipRemoteAddr, String strRemoteMail, String strRemoteDNS, String[] arrRecipients );
	
	public void rejectFinal( String strMessage )
	{
		// DUMMY
	}
	public void rejectTemporary( String strMessage )
	{
		// DUMMY
	}
	@SuppressWarnings("UnusedParameters")
	public void setAuthentificated( boolean blnAuthentificated )
	{
		// DUMMY
	}
	public void setTrapReceiver( String strMail )
	{
		strTrapReceiver = strMail;
	}
}
