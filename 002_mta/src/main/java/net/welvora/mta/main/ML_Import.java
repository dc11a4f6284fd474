/*
 * Polls an import directory and turns each non-empty file found there into a queued mail. The
 * constructor starts the thread, and run() waits up to the rescan interval, renames each file to a
 * fixed temporary name and hands it to import_mail. import_mail copies the file into temporary
 * storage while taking sender and recipients from the header, then resolves aliases and
 * redirections and queues one record with one header record per recipient before committing.
 * dispose stops the loop and waits for the thread to end, and only then releases the lock and the
 * storage connection.
 */
package net.welvora.mta.main;

import de.norvania.util.HelperExtract;
import de.norvania.util.LockObject;
import de.norvania.util.TimeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.io.LineReader;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.MailQueueRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.util.Helper;
import net.welvora.mta.util.UserAlias;

public class ML_Import extends Thread implements Constants
{
	private LockObject	objLock			=	new LockObject ();
	private	volatile boolean	blnIsRunning	=	false;
	private	StorageManager	smManager	=	null;
	private	Configuration	cnf			=	null;
	/**
	 * Each file is renamed to this name inside the import directory before it is read, and deleted
	 * after; a leftover copy is removed at the start of every scan.
	 */
	private	String			TEMPFILE	=	"MLIMPORT.TMP";

	public ML_Import () throws Throwable
	{
		super ("MAILIMP");
		cnf			=	Configuration.getConfig ();
		setName ("MailImport");

// Storage-connection
		smManager		=	Configuration.getStorageManager ();

		// Started last, so run() already sees cnf and smManager set. The flag is set before, so
		// a dispose right after the start is not undone by run().
		blnIsRunning	=	true;
		start ();
	}

	/**
	 * The notify ends the wait in run() early, so shutdown does not take a full rescan interval.
	 */
	public void dispose ()
	{
		blnIsRunning	=	false;
		objLock.lo_notify ();
		// The mail being imported is finished before the lock and the storage go away.
		try { join (); } catch (InterruptedException e) {}
		objLock.dispose ();
		objLock		=	null;

// Storage-connection
		if (smManager != null)
		{
			smManager.dispose ();
			smManager		=	null;
		}
	}

	/**
	 * Returns false and deletes the temporary copy when the file cannot be opened, reading fails
	 * or no recipient was found. Otherwise the mail is queued and committed and true is returned.
	 */
	private boolean import_mail (File flMail)
	{
		LineReader		lrIn		=	null;
		try
		{
			lrIn		=	new LineReader (new FileInputStream (flMail));
		}
		catch (IOException e)
		{
			Configuration.logContext.write
				(new StringBuffer ("? Cannot open importmail ")
				.append (flMail).append (": ")
				.append (e.getMessage ()).toString ());
			Helper.close (lrIn);
			return false;
		}

// Copy mail, build header
		String		strUID_Temp			= TimeFactory.createUID ();
		// This UID also becomes the queue UID below, so the queued record refers to the copy
		// written here.
		LineWriter	lwOut				=	smManager.tempWrite (strUID_Temp);
		boolean		blnHadProblem		=	false;
		boolean		blnInHeader			=	true;
		String		strSender			=	"";
		Vector		vecRecipients		=	new Vector ();
		String		strLine				=	null;

		String		strLastCommand		=	null;
		boolean		blnSND_OverrideRecipients	=	false;
		boolean		blnSND_OverrideSender		=	false;

		try
		{
			while (true)
			{
				strLine		=	lrIn.readLine ();
				if (strLine == null)	break;
				// A line holding only "." ends the mail as in SMTP, and anything after it in the
				// file is not read.
				if (strLine.equals ("."))	break;
				// Stored in SMTP wire form, as SMTP stores it: a leading "." is doubled.
				if (strLine.startsWith ("."))	strLine	=	"." + strLine;

				if (blnInHeader == false)
				{
					lwOut.println (strLine);
					continue;
				}
				// The first empty line ends the header, and everything after it is copied
				// unchanged but for the doubled leading ".".
				if ((strLine.length () == 0) && (blnInHeader))
				{
					blnInHeader = false;
					lwOut.println ("");
					continue;
				}
				// A folded line, starting with a space or with a tab after a header, is rebuilt
				// under the last header name and parsed again. For example "To: a@x" then " b@y"
				// gives "To: b@y", which is also the form written out.
				if (	(strLine.charAt (0) == ' ') ||
						((strLine.charAt (0) == '\t') && (strLastCommand != null))
					)
				{
					strLine		=	strLastCommand + " " + strLine.trim ();
				}

				int intPos = strLine.indexOf (":");
				// A header line without a colon is neither parsed nor written.
				if (intPos == -1)	continue;
				strLastCommand	=	strLine.substring (0,(intPos + 1));
				// strKey keeps the colon and is lower-cased, so "To:" and "TO:" both match "to:".
				String strKey = strLine.substring (0,(intPos + 1)).trim ().toLowerCase ();
				String strValue = strLine.substring (   (intPos + 1)).trim ();
	
// snd-commands check, these lines are not written to the mail
				if (strKey.equals ("snd-recipients:"))
				{
					StringTokenizer strt = new StringTokenizer (strValue, " ");
					while (strt.hasMoreTokens ())
					{
						String	strUser	= strt.nextToken ();
						vecRecipients.addElement (Helper.getSMTPUser (strUser));
						Configuration.logContext.write(
									new StringBuffer ("# Added snd-recipient '")
									.append (strUser)
									.append ("'").toString ());
					}
					blnSND_OverrideRecipients = true;
					continue;
				}
				else if (strKey.equals ("snd-sender:"))
				{
					strSender	=	Helper.getSMTPUser (strValue);
					blnSND_OverrideSender	=	true;
					continue;
				}
				else if (strKey.equals ("snd-readheader:"))
				{
					continue;
				}
	
// Header check
				else if	(	(blnSND_OverrideRecipients == false) &&
							(	strKey.equals ("to:") ||
								strKey.equals ("cc:") ||
								strKey.equals ("bcc:") ||
								strKey.equals ("x-envelope-to:") ||
								strKey.equals ("x-delivered-to:")
							)
						)
				{
					String[] strRecipients	=	HelperExtract.getRFC822_Recipients (strValue);
	
					for (int i = 0;i < strRecipients.length;i++)
					{
						vecRecipients.addElement (strRecipients[i]);
						Configuration.logContext.write(
									new StringBuffer ("# Added ")
									.append (strKey)
									.append ("-recipient '")
									.append (strRecipients[i])
									.append ("'").toString ());
					}
				}
				else if (blnSND_OverrideSender == false)
				{
					if	(	strKey.equals ("from:") ||
							strKey.equals ("x-envelope-from:")
						)
					{
						strSender	=	Helper.getSMTPUser (strValue);
					}
				}

// don't send BCC recipients to the world
				if (strKey.equals ("bcc:")) continue;

// Write line to disk
				lwOut.println (strLine);
			}
			// The closing "." is written even when the input ended without one.
			lwOut.println (".");
		}
		catch (IOException e)
		{
			blnHadProblem	=	true;
			Configuration.logContext.write
				(new StringBuffer ("? Error during import of ")
				.append (flMail).append (": ")
				.append (e.getMessage ()).toString ());
		}

		// Reached also after a read error, so the temporary copy is removed on both kinds of
		// failure.
		if (vecRecipients.size () == 0)
		{
			Configuration.logContext.write
				(new StringBuffer ("? ")
				.append (flMail)
				.append (" does not contain any valid recipient").toString ());
			blnHadProblem	=	true;
		}
		Helper.close (lrIn);
		Helper.close (lwOut);

// Done with headers
		if (blnHadProblem)
		{
			smManager.tempDelete (strUID_Temp);
			return false;
		}

// Resolve aliases
		Configuration.logContext.write
				(new StringBuffer ("D Have ")
				.append (vecRecipients.size ())
				.append (" recipients before aliasing").toString ());
		// Only a capacity hint: 4 recipients give room for 6 before growing.
		int			intNewSize	=	(int) (vecRecipients.size () * 1.5);
		Vector		vecUserNew	=	new Vector (intNewSize);
		UserAlias	uaAlias		=	new UserAlias (cnf.strAliases, Configuration.logContext);

		for (int i = 0;i < vecRecipients.size ();i++)
		{
			String strUser		=	(String) vecRecipients.elementAt (i);
			// One address may expand to several. Duplicates are not removed, so an address named
			// twice gets two header records.
			String[] strUsers	=	uaAlias.resolve (strUser);

			for (int j = 0;j < strUsers.length;j++)
			{
				vecUserNew.addElement (strUsers[j]);
			}
		}
		Configuration.logContext.write
				(new StringBuffer ("D Have ")
				.append (vecUserNew.size ())
				.append (" recipients after aliasing").toString ());
		vecRecipients	=	vecUserNew;
		vecUserNew		=	null;

		// Redirection runs after aliasing, so each aliased address is redirected but a redirected
		// address is not aliased again.
		vecUserNew		=	new Vector (vecRecipients.size ());
		for (int i = 0;i < vecRecipients.size ();i++)
		{
			String strUserOld	=	(String) vecRecipients.elementAt (i);
			String strUserNew	=	Helper.redirectUser (strUserOld,smManager);
			if (strUserOld.equals (strUserNew) == false)
			{
				Configuration.logContext.write
					(new StringBuffer ("# Redirected ")
					.append (strUserOld)
					.append (" -> ")
					.append (strUserNew).toString ());
			}
			vecUserNew.addElement (strUserNew);
		}
		vecRecipients	=	vecUserNew;

// Job done
		long					lngTimeStamp	=	TimeFactory.getTime ();
		MailQueueRecord			mqr				=	new MailQueueRecord (vecRecipients.size ());
		MailHeaderRecord		mhr				=	null;

		mqr.blnAVScan			=	cnf.blnMailImportAVSCAN;
		mqr.strUID_Queue		=	strUID_Temp;
		// Both UIDs name the temporary copy, so delivery reads the file written above.
		mqr.strUID_Temp			=	strUID_Temp;

		for (int i = 0;i < vecRecipients.size ();i++)
		{
			String		strRecipient	=	(String) vecRecipients.elementAt (i);
			mhr			=	new MailHeaderRecord ();
			mhr.setEnvelopeFrom_Redirected (strSender);
			mhr.setEnvelopeFrom_Orginal (strSender);
			mhr.addEnvelopeTo_Redirected (strRecipient);
			mhr.addEnvelopeTo_Orginal (strRecipient);
			// The writer is already closed; its byte count is the stored size, which is the same
			// for every recipient.
			mhr.setMailSize (lwOut.getBytes ());
			mhr.setTimeReceived (lngTimeStamp);
			mhr.setTimeNextRetry (lngTimeStamp);
			mhr.setTimeFetched (0L);
			mhr.setRetryCount (0);
			mhr.setMailDeleted (false);
			mhr.setUID (TimeFactory.createUID ());
			mhr.setAccounting (strSender);	// set independent from REDIRECTION of recipient or sender

			mhr.setHELO ("");
			// A recipient whose domain is not found in storage is marked external; one with a
			// known domain is internal.
			DomainRecord		domReceiver		=	smManager.domainRead
														(HelperExtract.splitUserName_getDomain (strRecipient));
			smManager.userRead (strRecipient);
			if (domReceiver == null)
			{
// External mail
				mhr.setExternalMail	(true);
				mhr.setIsRelayMail (false);
			}
			else
			{
// Internal mail
				mhr.setExternalMail	(domReceiver == null);
				mhr.setIsRelayMail (false);
				mhr.setIsHubMail (false);
			}

			Configuration.logContext.write (new StringBuffer ("# Created ").append (mhr).toString ());
			mqr.vecMHR.addElement (mhr);
		}

// The mail is fully set up, update the database
		smManager.mailProcessQueueAdd (mqr);
		smManager.commit ();

// Return final success
		Configuration.logContext.write ("# Mail imported.");
		return true;
	}

	public void run ()
	{
		// The setting is in seconds: 30 gives 30000 ms. Zero or a negative value falls back to
		// 2000 ms.
		long	lngWait		=	cnf.intMailImportRescan * 1000L;
		if (lngWait <= 0)	lngWait		=	2000;

		String	strPath		=	Helper.platformPath (cnf.strMailImportPath);
		File	flImport	=	new File (strPath);
		if (flImport.exists () == false)	flImport.mkdirs ();
		// If the path cannot be created or is not a directory, the thread ends.
		if (flImport.isDirectory () == false)
		{
			Configuration.logContext.write (
				new StringBuffer ("? Cannot create or access mail import directory [")
				.append (flImport.getPath ())
				.append (  "]").toString ());
			return;
		}
		
		while (blnIsRunning)
		{
			// Also waits before the first scan. A dispose wakes this early, and the check below
			// then ends the loop.
			objLock.lo_wait (lngWait);
			if (blnIsRunning == false) break;

			// A temporary file that cannot be deleted would block every later rename, so the
			// thread stops instead.
			File tmp	=	new File (flImport,TEMPFILE);
			tmp.delete ();
			if (tmp.exists ())
			{
				Configuration.logContext.write ("? Cannot delete temporary file, stopping import thread");
				blnIsRunning	=	false;
				break;
			}

			String[]		strMails	=	flImport.list ();
			if (strMails.length == 0)	continue;

			for (int i = 0;(i < strMails.length) && blnIsRunning;i++)
			{
				File	flMail		=	new File (flImport,strMails[i]);
				if (flMail.exists () == false)	continue;
				// Empty files are skipped and stay in the directory.
				if (flMail.length () == 0)		continue;
				// The rename is tried up to 20 times, 250 ms apart, so about 5 seconds, before the
				// thread gives up.
				for (int ii = 0;ii < 20;ii++)
				{
					flMail.renameTo (tmp);
					if (tmp.exists ())	break;
					objLock.lo_wait (250);
				}
				
				if (tmp.exists () == false)
				{
					Configuration.logContext.write ("? Cannot rename to temporary file, stopping import thread");
					blnIsRunning	=	false;
					break;
				}
				// The result is not checked. The file is deleted either way, so a failed import
				// leaves only log entries.
				import_mail (tmp);
				tmp.delete ();
			}
		}

		Configuration.logContext.write ("# Import thread was shut down");
	}
}
