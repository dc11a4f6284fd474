package net.welvora.mta.mailfilters;

import de.norvania.util.HelperValidate;
import de.norvania.util.IP_Network;

import java.util.Vector;

/**
 * Collects the hop IPs found in Received header lines during analysis and writes them back as
 * X-Routed-IP headers. The list lives until dispose.
 */
public class IPTracer extends MailFilter
	{
	public IPTracer()
		{
		}
	
	class RoutedIP
		{
		private String strIP;
		private boolean blnFirst;
		
		public String toString()
			{
			return blnFirst ? new StringBuffer(String.valueOf(this.strIP)).append(" *").toString() : this.strIP;
			}
		}
	//----------
	public static final String X_ROUTED_IP = "X-Routed-IP:";
	//----------
	private Vector vecStack = new Vector(10, 1);
	//----------
	
	/*
	* This method receives all body lines of the original mail.
	* It should be analyzed by the filter according to the filters task.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public void analyzeBody(String strLine) throws Throwable
		{
		}
	/*
	* This method receives all header lines of the original mail.
	* It should be analyzed by the filter according to the filters task.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public void analyzeHeader(String strLine) throws Throwable
		{
		// Lowercased and trimmed, so the prefix test ignores case and leading blanks, and stored
		// IPs are lowercase.
		strLine = strLine.toLowerCase().trim();
		if (!strLine.startsWith("received"))
			{
			return;
			}
		String strIP = null;
		
		// Pass 0 scans [..] and pass 1 scans (..). Every valid IP overwrites strIP, so the last IP
		// in parentheses wins over any bracketed one. An unclosed bracket takes the rest of the
		// line.
		for (int ii = 0; ii < 2; ii++)
			{
			char chBrOpen;
			char chBrClose;
			if (ii == 0)
				{
				chBrOpen = '[';
				chBrClose = ']';
				}
			else
				{
				chBrOpen = '(';
				chBrClose = ')';
				}
			for (int i = 0; i < strLine.length(); i++)
				{
				if (strLine.charAt(i) == chBrOpen)
					{
					StringBuffer strb = new StringBuffer();
					for (int k = i + 1; k < strLine.length(); k++)
						{
						char ch = strLine.charAt(k);
						if (ch == chBrClose)
							{
							break;
							}
						strb.append(ch);
						}
					if (HelperValidate.isIP(strb.toString()))
						{
						strIP = strb.toString();
						}
					}
				}
			}
		if (strIP == null)
			{
			return;
			}
		// An IP counts as untrusted unless it matches one of the configured trusted router
		// networks.
		boolean blnUnTrusted = true;
		IP_Network[] ipn = this.cnf.ipnTrustedRouters;
		for (int i = 0; i < ipn.length; i++)
			{
			if (ipn[i].match(strIP))
				{
				blnUnTrusted = false;
				break;
				}
			}
		RoutedIP ipNew = new RoutedIP();
		ipNew.strIP = strIP;
		ipNew.blnFirst = false;
		// Only the first untrusted IP seen while the record's routed IP is still empty is stored
		// there and flagged. Later hops are listed unflagged.
		if (this.mhr.getRoutedIP().length() == 0)
			{
			if (blnUnTrusted)
				{
				this.mhr.setRoutedIP(strIP);
				ipNew.blnFirst = true;
				}
			}
		// A duplicate IP keeps its first position. A first-flag is moved onto the existing entry.
		boolean blnFound = false;
		for (int i = 0; i < vecStack.size(); i++)
			{
			RoutedIP ipCmp = (RoutedIP) vecStack.elementAt(i);
			if (ipCmp.strIP.equals(ipNew.strIP))
				{
				if (ipNew.blnFirst)
					{
					ipCmp.blnFirst = true;
					}
				blnFound = true;
				break;
				}
			}
		if (!blnFound)
			{
			vecStack.addElement(ipNew);
			}
		}
	/*
	* If this method is called, all analysis is done and a decision should be made.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public void analyzePost() throws Throwable
		{
		}
	public void dispose()
		{
		if (this.vecStack != null)
			{
			this.vecStack.removeAllElements();
			}
		}
	/*
	* This method receives all body lines of the original mail.
	* The line may be changed and returned by this method; the result is passed on to the next filter.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public String processBody(String strLine)
		{
		return strLine;
		}
	/*
	* This method receives all header lines of the original mail.
	* The line may be changed and returned by this method; the result is passed on to the next filter.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public String processHeader(String strLine)
		{
		return strLine;
		}
	/*
	* This method is called when the blank line ending the header of the original mail is reached.
	* Now the filter may return additional header lines which will be added at the end of the header.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	* Return the given line unchanged if no headers are to be added.
	*/
	public String processNewHeaders(String strLine)
		{
		if (vecStack.size() == 0)
			{
			strLine = new StringBuffer(String.valueOf(strLine)).append("\r\n").append(X_ROUTED_IP).append(" Not found").toString();
			return strLine;
			}
		for (int i = 0; i < vecStack.size(); i++)
			{
			strLine = new StringBuffer(String.valueOf(strLine)).append("\r\n").append(X_ROUTED_IP).append(" ").append(vecStack.elementAt(i).toString()).toString();
			}
		return strLine;
		}
	/*
	* If this method is called, all body lines have been returned.
	* Now the filter might return any additional lines of information which will be added to the body immediately 
	* after the last line, so they will be the last lines before the termination dot.
	* Return the given line unchanged if no additional body information is to be added.
	*/
	public String processPost(String strLine)
		{
		return strLine;
		}
	}
