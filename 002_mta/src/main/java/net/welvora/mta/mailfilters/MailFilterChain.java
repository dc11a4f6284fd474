/*
 * Runs a message line by line through the registered filters in two passes. analyze hands each
 * line to every active filter and gathers their abort and delete flags. process then passes each
 * line through the filters, with each filter's output feeding the next. preProcess keeps state
 * across calls: it marks the first empty line as the header/body boundary and a lone "." as the
 * end, and it resets when the caller switches pass. A filter that throws is logged and disabled.
 */
package net.welvora.mta.mailfilters;

import de.norvania.util.LogContext;

import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.StorageManager;

public class MailFilterChain implements Constants
	{
	private Vector vecFilters = new Vector();
	//----------
	private LogContext logContext = null;
	private StorageManager smManager = null;
	private MailHeaderRecord mhr = null;
	private Configuration cnf = null;
	//----------
	private boolean blnInBody = false;
	private boolean blnDelete = false;
	private boolean blnAbort = false;
	private boolean blnHeaderBodyJump = false;
	private boolean blnEOF = false;
	//----------
	private int STATE_NONE = 0;
	private int STATE_ANALYZE = 1;
	private int STATE_PROCESS = 2;
	/**
	 * This starts as STATE_NONE, so the first analyze or process call always resets the flags.
	 */
	private int intCurrentState = STATE_NONE;
	//----------
	
	public MailFilterChain(MailHeaderRecord mhr, LogContext log, StorageManager sm, Configuration cnf) 
		{
		this.mhr = mhr;
		logContext = log;
		smManager = sm;
		this.cnf = cnf;
		}
	public void analyze(String strInput)
		{
		String strLine = preProcess(STATE_ANALYZE, strInput);
		
		for (int i = 0; i < vecFilters.size(); i++)
			{
			MailFilter mf = (MailFilter) vecFilters.elementAt(i);
			
			// The flags are read before the call, so an abort set while handling the previous line
			// takes effect here. Because blnAbort only ORs in, each later line of this pass breaks
			// before reaching any filter.
			this.blnDelete |= mf.canDelete();
			this.blnAbort |= mf.canAbort();
			if (blnAbort)
				{
				break;
				}
			if (mf.canFilter())
				{
				try
					{
					if (blnEOF)
						{
						mf.analyzePost();
						// No later call reads a deletion decided in analyzePost, so it is read here.
						this.blnDelete |= mf.canDelete();
						}
					else if (!blnInBody)
						{
						mf.analyzeHeader(strLine);
						}
					else
						{
						mf.analyzeBody(strLine);
						}
					}
				catch (Throwable t)
					{
					this.logContext.write(new StringBuffer("? MailFilter analyze ").append(mf.toString()).toString(), t);
					// Only init and filterEnable set the flag again, so the filter also gets no
					// calls in the process pass.
					mf.filterDisable();
					}
				}
			}
		// The result is unused; the call matters only for clearing blnHeaderBodyJump after the
		// boundary line.
		postProcess(strLine);
		}
	public boolean canAbort()
		{
		return blnAbort;
		}
	public boolean canDelete()
		{
		return blnDelete;
		}
	public void dispose()
		{
		if (vecFilters != null)
			{
			for (int i = 0; i < vecFilters.size(); i++)
				{
				MailFilter mf = (MailFilter) vecFilters.elementAt(i);
				mf.dispose();
				}
			vecFilters.removeAllElements();
			}
		}
	/*
	* Strips leading line breaks, terminates added header lines and re-appends the termination dot.
	*/
	private String postProcess(String strLine)
		{
		int intPtr = 0;
		
		while (intPtr < strLine.length())
			{
			if (strLine.charAt(intPtr) == '\r' || strLine.charAt(intPtr) == '\n')
				{
				intPtr++;
				}
			else
				{
				break;
				}
			}
		if (intPtr != 0)
			{
			strLine = strLine.substring(intPtr);
			}
		if (blnHeaderBodyJump)
			{
			if (strLine.length() == 0 || strLine.endsWith("\r\n"))
				{
				}
			else
				{
				strLine = new StringBuffer(strLine).append("\r\n").toString();
				}
			blnHeaderBodyJump = false;
			}
		if (blnEOF)
			{
			strLine = new StringBuffer(strLine).append(".").toString();
			}
		
		// A header line that the filters leave empty yields null rather than an empty string.
		if (strLine.length() == 0 && !blnInBody && !blnHeaderBodyJump)
			{
			return null;
			}
		return strLine;
		}
	/*
	* Resets the flags on a state change and detects the header/body boundary and the termination dot.
	*/
	private String preProcess(int intNewState, String strLine)
		{
		// Switching pass resets every flag, so read canAbort and canDelete after the analyze pass
		// and before the first process call.
		if (this.intCurrentState != intNewState)
			{
			this.intCurrentState = intNewState;
			blnInBody = false;
			blnDelete = false;
			blnAbort = false;
			blnHeaderBodyJump = false;
			blnEOF = false;
			}
		if (!blnInBody && strLine.length() == 0)
			{
			blnInBody = true;
			blnHeaderBodyJump = true;
			}
		// The termination dot reaches the filters as an empty line; postProcess appends the dot
		// again.
		if (strLine.length() == 1 && strLine.charAt(0) == '.')
			{
			blnEOF = true;
			strLine = "";
			}
		return strLine;
		}
	public String process(String strInput)
		{
		String strLine = preProcess(STATE_PROCESS, strInput);
		
		for (int i = 0; i < vecFilters.size(); i++)
			{
			MailFilter mf = (MailFilter) vecFilters.elementAt(i);
			
			if (mf.canFilter())
				{
				try
					{
					if (blnEOF)
						{
						strLine = mf.processPost(strLine);
						}
					else if (blnHeaderBodyJump)
						{
						strLine = mf.processNewHeaders(strLine);
						}
					else if (!blnInBody)
						{
						strLine = mf.processHeader(strLine);
						}
					else
						{
						strLine = mf.processBody(strLine);
						}
					}
				catch (Throwable t)
					{
					this.logContext.write(new StringBuffer("? MailFilter process ").append(mf.toString()).toString(), t);
					mf.filterDisable();
					}
				}
			}
		return postProcess(strLine);
		}
	public void registerFilter(MailFilter mf)
		{
		mf.init(this.mhr, this.logContext, this.smManager, this.cnf);
		vecFilters.addElement(mf);
		}
	}
