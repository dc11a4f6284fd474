/*
 * Deletes or redirects a message when any configured word appears in a header or body line. The
 * constructor reads the words and an optional redirect target from section MAILFILTER-STRINGFILTER
 * of zt_mta.ini. During the analyze pass each line is searched, and after the first hit the filter
 * aborts the chain and ignores further lines. Its process methods pass lines through unchanged.
 */
package net.welvora.mta.mailfilters;

import de.norvania.util.IniManager;

import java.util.Vector;

public class StringFilter extends MailFilter
	{
	public StringFilter()
		{
		init();
		}
	
	private Vector vecWords = null;
	private String strRedirectTo = "";
	//----------
	private boolean blnDone = false;
	
	private void analyze(String strLine) throws Throwable
		{
		// This is set on the first hit and reset only by init, so one instance decides once per
		// message.
		if (blnDone)
			{
			return;
			}
		// Both sides are lower-cased, so matching ignores case; indexOf finds substrings, so the
		// word "win" matches "Windows".
		strLine = strLine.toLowerCase();
		for (int i = 0; i < vecWords.size(); i++)
			{
			if (strLine.indexOf((String) vecWords.elementAt(i)) != -1)
				{
				blnDone = true;
				doAbort();
				// An empty redirect setting means delete; otherwise every recipient is replaced by
				// the target.
				if (strRedirectTo.length() == 0)
					{
					doDelete();
					log(new StringBuffer("# Stringfilter deleted message to ").append(this.strRedirectTo).toString());
					}
				else
					{
					readdress(strRedirectTo);
					log(new StringBuffer("# Stringfilter redirected message to ").append(this.strRedirectTo).toString());
					}
				return;
				}
			}
		}
	
	public void analyzeBody(String strLine) throws Throwable
		{
		analyze(strLine);
		}
	public void analyzeHeader(String strLine) throws Throwable
		{
		analyze(strLine);
		}
	public void analyzePost() throws Throwable
		{
		}
	public void dispose()
		{
		if (vecWords != null)
			{
			vecWords.removeAllElements();
			}
		}
	private void init()
		{
		vecWords = new Vector();
		IniManager im = new IniManager("zt_mta.ini");
		String[] strWords = im.getPropertiesString("MAILFILTER-STRINGFILTER", "word");
		if (strWords.length == 0)
			{
			filterDisable();
			return;
			}
		for (int i = 0; i < strWords.length; i++)
			{
			vecWords.addElement(strWords[i].toLowerCase());
			}
		this.strRedirectTo = im.getPropertyString("MAILFILTER-STRINGFILTER", "redirect", "");
		this.blnDone = false;
		}
	public String processBody(String strLine) throws Throwable
		{
		return strLine;
		}
	public String processHeader(String strLine) throws Throwable
		{
		return strLine;
		}
	public String processNewHeaders(String strLine) throws Throwable
		{
		return strLine;
		}
	public String processPost(String strLine) throws Throwable
		{
		return strLine;
		}
	}
