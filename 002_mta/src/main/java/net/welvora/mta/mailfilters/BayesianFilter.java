package net.welvora.mta.mailfilters;

/**
 * Bayesian spam filter, always registered in the MPA chain.
 */
public class BayesianFilter extends MailFilter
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
