/*
 * Prints each callback the filter chain makes, with its line, to standard output and returns every
 * line unchanged, so registering it shows the order in which MailFilterChain calls a filter
 * without altering the mail.
 */
package net.welvora.mta.mailfilters;

public class LoggingFilter extends MailFilter
	{
	/**
	 * Lines are shown inside parentheses, so the empty header/body boundary line appears as "FLT
	 * analyzeBody()" and a null line as "FLT analyzeBody(null)".
	 */
	public void analyzeBody(String strLine) throws Throwable
		{
		System.out.println(new StringBuffer("FLT analyzeBody(").append(strLine).append(")").toString());
		}
	public void analyzeHeader(String strLine) throws Throwable
		{
		System.out.println(new StringBuffer("FLT analyzeHeader(").append(strLine).append(")").toString());
		}
	public void analyzePost() throws Throwable
		{
		System.out.println("FLT analyzePost()");
		}
	public void dispose()
		{
		System.out.println("FLT dispose()");
		}
	public String processBody(String strLine) throws Throwable
		{
		System.out.println(new StringBuffer("FLT processBody(").append(strLine).append(")").toString());
		return strLine;
		}
	public String processHeader(String strLine) throws Throwable
		{
		System.out.println(new StringBuffer("FLT processHeader(").append(strLine).append(")").toString());
		return strLine;
		}
	public String processNewHeaders(String strLine) throws Throwable
		{
		System.out.println(new StringBuffer("FLT processNewHeaders(").append(strLine).append(")").toString());
		return strLine;
		}
	public String processPost(String strLine) throws Throwable
		{
		System.out.println(new StringBuffer("FLT processPost(").append(strLine).append(")").toString());
		return strLine;
		}
	}
