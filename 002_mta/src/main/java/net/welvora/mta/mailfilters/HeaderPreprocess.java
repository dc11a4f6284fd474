package net.welvora.mta.mailfilters;

/**
 * Always first in the chain. Puts the envelope of this delivery in place of the placeholder line
 * that SMTP and fetchmail leave after their Received/Fetched lines.
 */
public class HeaderPreprocess extends MailFilter
	{
	public void analyzeBody(String strLine) throws Throwable
		{
		}
	public void analyzeHeader(String strLine) throws Throwable
		{
		}
	public void analyzePost() throws Throwable
		{
		}
	public void dispose()
		{
		}
	public String processBody(String strLine) throws Throwable
		{
		return strLine;
		}
	public String processHeader(String strLine) throws Throwable
		{
		if (!strLine.equals(HEADER_PLACEHOLDER))
			{
			return strLine;
			}
		StringBuffer strb = new StringBuffer("X-Envelope-From: <").append(mhr.getEnvelopeFrom_Orginal()).append(">");
		String[] strTo = mhr.getEnvelopeTo_Redirected();
		for (int i = 0; i < strTo.length; i++)
			{
			strb.append(CRLF).append("X-Envelope-To: <").append(strTo[i]).append(">");
			}
		return strb.toString();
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
