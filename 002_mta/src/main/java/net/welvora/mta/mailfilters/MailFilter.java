package net.welvora.mta.mailfilters;

import de.norvania.util.LogContext;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.StorageManager;

/**
 * Base of every filter. The chain calls the analyze methods for each line in one pass, then the
 * process methods in a second pass. Each process result feeds the next filter.
 */
public abstract class MailFilter implements Constants
	{
	/**
	 * Null until init, so log calls made before registration throw NullPointerException.
	 */
	private LogContext logContext = null;
	private boolean blnAbort = false;
	private boolean blnDelete = false;
	/**
	 * Stays false until init. The chain skips any filter for which canFilter is false.
	 */
	private boolean blnFilter = false;
	//----------
	protected StorageManager smManager = null;
	protected MailHeaderRecord mhr = null;
	protected Configuration cnf = null;
	//----------
	
	/*
	* This method receives all body lines of the original mail.
	* It should be analyzed by the filter according to the filters task.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public abstract void analyzeBody(String strLine) throws Throwable;
	/*
	* This method receives all header lines of the original mail.
	* It should be analyzed by the filter according to the filters task.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public abstract void analyzeHeader(String strLine) throws Throwable;
	/*
	* If this method is called, all analysis is done and a decision should be made.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public abstract void analyzePost() throws Throwable;
	/**
	 * The chain reads canAbort and canDelete before each analyze call, so a flag set while
	 * handling one line takes effect on the next call.
	 */
	public boolean canAbort()
		{
		return blnAbort;
		}
	public boolean canDelete()
		{
		return blnDelete;
		}
	public boolean canFilter()
		{
		return blnFilter;
		}
	public abstract void dispose();
	/*
	* Marks the message as aborted; the filter chain stops analyzing it.
	*/
	public void doAbort()
		{
		blnAbort = true;
		}
	/*
	* Marks the message for deletion.
	*/
	public void doDelete()
		{
		blnDelete = true;
		}
	/**
	 * Called by the chain after a callback throws. The filter then stays skipped for all later
	 * lines.
	 */
	public void filterDisable()
		{
		blnFilter = false;
		}
	public void filterEnable()
		{
		blnFilter = true;
		}
	/*
	* Internally called by MailFilterChain.registerFilter, initializes the filter.
	* Do not call this method.
	*/
	void init(MailHeaderRecord mhr, LogContext log, StorageManager sm, Configuration cnf)
		{
		// All filters registered on one chain share the same record, log, storage and
		// configuration objects.
		this.mhr = mhr;
		logContext = log;
		smManager = sm;
		this.cnf = cnf;
		blnFilter = true;
		}
	/*
	* Passes the message to the LogContext object assigned for this message.
	*/
	public void log(String strMessage)
		{
		logContext.write(strMessage);
		}
	/*
	* Passes the message and the exception data to the LogContext object assigned for this message.
	*/
	public void log(String strMessage, Throwable t)
		{
		logContext.write(strMessage, t);
		}
	/*
	* Passes the exception data to the LogContext object assigned for this message.
	*/
	public void log(Throwable t)
		{
		logContext.write(t);
		}
	/*
	* Replaces all recipients with strTarget, marked external when no local user of that name exists.
	*/
	protected void readdress(String strTarget)
		{
		mhr.recipientReset();
		mhr.addEnvelopeTo_Redirected(strTarget);
		mhr.setExternalMail(smManager.userRead(strTarget) == null ? true : false);
		}
	/*
	* This method receives all body lines of the original mail.
	* The line may be changed and returned by this method; the result is passed on to the next filter.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public abstract String processBody(String strLine) throws Throwable;
	/*
	* This method receives all header lines of the original mail.
	* The line may be changed and returned by this method; the result is passed on to the next filter.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	*/
	public abstract String processHeader(String strLine) throws Throwable;
	/*
	* This method is called when the blank line ending the header of the original mail is reached.
	* Now the filter may return additional header lines which will be added at the end of the header.
	* The method may throw any exception, it is caught securely by the MailFilterChain class and logged.
	* Return the given line unchanged if no headers are to be added.
	*/
	public abstract String processNewHeaders(String strLine) throws Throwable;
	/*
	* If this method is called, all body lines have been returned.
	* Now the filter might return any additional lines of information which will be added to the body immediately 
	* after the last line, so they will be the last lines before the termination dot.
	* Return the given line unchanged if no additional body information is to be added.
	*/
	public abstract String processPost(String strLine) throws Throwable;
	}
