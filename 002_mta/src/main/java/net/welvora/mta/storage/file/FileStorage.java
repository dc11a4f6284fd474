/*
 * Keeps the mail server's data as plain files under directories named in filestorage.ini: one file
 * per domain, user, filter, mailing list and key-data entry, fixed-width CSV accounting files,
 * queue and temp files, and mail files whose first line is a padded header. The first instance
 * loads the configuration into static fields, moves flat mail files into per-recipient folders and
 * parses every domain and user record. Records are replaced through a "$$"-prefixed copy that is
 * renamed over the old file. Files created since the last commit are listed for rollback, and
 * static lock objects, one per data kind, serialize access across instances.
 */
package net.welvora.mta.storage.file;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperValidate;
import de.norvania.util.InitializationException;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.io.LineReader;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.mailfilters.MailFilterChain;
import net.welvora.mta.main.MPA_ServerInstance;
import net.welvora.mta.storage.AccountingRecord;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.FilterRecord;
import net.welvora.mta.storage.LocalStorageManager;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.MailQueueRecord;
import net.welvora.mta.storage.MailingListRecord;
import net.welvora.mta.storage.StorageException;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.Helper;

/**
 * Interface to local file system
 */

public class FileStorage extends LocalStorageManager
{
	/**
	 * Stored mails and temporary mails are told apart only by these suffixes; cleanup, header
	 * listing and conversion skip every file in a mail folder that does not end with MAIL_EXT.
	 */
	private static final String  MAIL_EXT  = ".ML";
	private static final String  TEMP_EXT  = ".TMP";

	/**
	 * A waiting queue entry ends in QUEUE_EXT; mailProcessQueueNext_Impl renames it to
	 * QUEUE_LOCK_EXT once read, so a later scan no longer matches it.
	 */
	private static final String  QUEUE_EXT  = ".QUE";
	private static final String  QUEUE_LOCK_EXT  = ".QUL";

	// Truename
	private static final String TRUENAME     = "$truename";

	// Filler
	private static final String FILLER = HelperFormat.lset("", 200, ' ');
	// Load from INI
	private static final String CONFIG = "filestorage.ini";

	/**
	 * Shared by all instances and filled once by initConfig: built-in defaults first, then
	 * overwritten by the keys found in the ini file.
	 */
	private static Properties  prpConfig   = null;

	/**
	 * The locks are static, so two FileStorage instances working on the same kind of record
	 * exclude each other; each guards only its own directory, so a domain write and a user write
	 * can still run at once.
	 */
	private static Object lckAccounting  = new Object();
	private static Object lckUser        = new Object();
	private static Object lckDomain      = new Object();
	private static Object lckMail        = new Object();
	private static Object lckFilter      = new Object();
	private static Object lckKeyData     = new Object();
	private static Object lckMailingList = new Object();
	private static Object lckProcessQueue = new Object();

	/**
	 * Set before initConfig runs, so only the first constructed instance loads configuration,
	 * converts and checks; every later instance reuses the static directory fields.
	 */
	private static boolean blnIsInitialized = false;

	// Stores written files for rollback (is filled during program execution)
	private Vector vecFilesWritten = null;

	/**
	 * Each directory path ends with the platform separator or is empty, as returned by getPath, so
	 * code can append a file name directly.
	 */
	private static String  strDomainDir   = null;
	private static String  strUserDir     = null;
	private static String  strUserMailDir = null;
	private static String  strAccDir      = null;
	private static String  strFilterDir   = null;
	private static String  strKeyDataDir   = null;
	private static String  strMailingListDir = null;

	private static String  strTempMailDir = null;
	private static String  strOutMailDir  = null;

	/**
	 * Prefix length and counter width for shortened mail folder names built by buildShortname;
	 * defaults are 38 and 2.
	 */
	private static int     intMailPathPreLen  = -1;
	private static int     intMailPathCntLen  = -1;

	/**
	 * An empty backup directory turns backup off: queue and temp files are then deleted instead of
	 * moved. A keep value of zero or less leaves backup folders in place during cleanup.
	 */
	private static String  strBackupMailDir = null;
	private static int     intBackupMailKeep = 0;

	/**
	 * Per-instance formatter and scratch date for "yyyyMMdd" strings; every use sets the time and
	 * formats while holding the lock on sdf, because both objects are reused.
	 */
	private SimpleDateFormat sdf = null;
	private Date datBuffer = null;

	/**
	 * Any failure in init disposes the half-built instance before the exception leaves; an
	 * unexpected Throwable is logged and replaced by an InitializationException so callers only
	 * see that one type.
	 */
	public FileStorage()
	{
		super();
		this.setThreadName( "File Storage Manager" );
		try {

			this.init();

		}	
		catch ( InitializationException ex )
		{
			this.dispose();
			throw ex;
		}
		catch ( Throwable t )
		{
			Configuration.logContext.write( "? Unhandled Exception", t );
			this.dispose();
			throw new InitializationException();
		}
		finally
		{
			this.resetThreadName();
		}
	}

    /**
     * Lists all valid dates
     * returned list contains valid entries to use for accaountingRead
     * @return Vector e.g. [ 'DU20050130', 'DU20050131', 'MU200501', 'MD200501' ]
     */
	protected Vector accountingReadAll_Impl()
    {
        // Lists the accounting directory without a lock; the IDs returned here are the names
        // accountingRead_Impl expects.
        String[] strList = (new File(strAccDir)).list();
        Vector v = new Vector();

		for ( int i = 0; i < strList.length; i++ )
		{
            // Names are upper-cased before matching, so "du_yyyyMMdd.csv" is found as well. Only
            // names with '_' in the third position pass.
            String s = strList[ i ].toUpperCase();
			if ( (!s.endsWith( ".CSV"))) continue;
			if ( (!s.startsWith( "D" )) && (!s.startsWith( "M" ))) continue;
			if ( (s.charAt( 2 ) != '_') ) continue;
			// Removes the underscore and the 4-character ".CSV": "DU_yyyyMMdd.CSV" becomes "DU" +
			// "yyyyMMdd.CSV", then "DUyyyyMMdd".
			s = s.substring( 0, 2 ) + s.substring( 3 );
			s = s.substring( 0, s.length() - 4 );
			v.addElement( s );
        }
        return v;
    }

    /**
     * Reads specified accounting records
     * @param strID     Specifies days or complete month e.g. DU20050130 [user,20050130] or MD200501 [domain,200501]
     *                  D = days
     *                  M = month
     *                  U = user containing AccountingRecord
     *                  D = domain containing AccountingRecord
     * @return Vector of accounting records
     */
	protected Vector accountingRead_Impl( String strID ) throws Throwable
    {
		// Inverse of the ID built in accountingReadAll_Impl: "MDyyyyMM" maps to "MD_yyyyMM.CSV". A
		// missing file gives an empty vector, not an error.
		File fl = (new File( this.strAccDir, strID.substring( 0, 2 ) + "_" + strID.substring( 2 ) + ".CSV" ));
		if ( !fl.exists() ) return (new Vector( 0 ));

		Vector v = new Vector();

		BufferedReader br = null;

		AccountingRecord acc = null;

		try
		{
			br = new BufferedReader( new FileReader( fl ) );
			// Skips the header row that accUpdate writes as record zero, so only data lines reach
			// AccountingRecord.parse.
			br.readLine();

			String strBuffer = null;

			while( (strBuffer = br.readLine()) != null )
			{
				acc = new AccountingRecord();
				acc.parse( strBuffer );
				v.addElement( acc );
			}
		}
		catch ( Throwable t )
		{
			throw t;
		}
		finally
		{
			Helper.close( br );
		}

		return v;
	}

	/**
	 * Updates monthly and daily metrics for specified domain and user
     * @param strUser			- Name of user
     * @param lngBytesReceived	- # of bytes received from user
     * @param lngBytesSent      - # of bytes sent to user
     *                            (+) received from user = sent to user
     *                            (-) received from internal host = received from external host
	 */

	protected void accountingStore_Impl( String strID, String strUser, long lngBytesReceived, long lngBytesSent )
	{
		Configuration.logContext.write( "D Updating accounts" );
		Configuration.logContext.write( "A User " + strUser + ",ID=" + strID + ",RCV=" + lngBytesReceived + ",SND=" + lngBytesSent );

		String strDate  = null;
		// sdf and datBuffer are shared within the instance, so formatting happens under a lock on
		// sdf, as in getMailBackupDir.
		synchronized ( this.sdf )
		{
		// One timestamp feeds all four files, so daily and monthly totals of a call always land in
		// the same day and month.
		this.datBuffer.setTime( TimeFactory.getTime() );

		strDate  = this.sdf.format( this.datBuffer );
		}
		// The pattern is "yyyyMMdd", so its first six characters are "yyyyMM", the month key for
		// the MU_ and MD_ files.
		String strMonth = strDate.substring( 0, 6 );

		File   f = null;
		String strKey = null;

		// Daily user
        f = new File( this.strAccDir, "DU_" + strDate + ".CSV" );
		// Every call updates four files: daily and monthly, each keyed once by the full user name
		// and once by its domain part.
		strKey = strUser;
		this.accUpdate( f, strID, strKey, lngBytesReceived, lngBytesSent );

		// Daily domain
        f = new File( this.strAccDir, "DD_" + strDate + ".CSV" );
		strKey = HelperExtract.splitUserName_getDomain( strUser );
		this.accUpdate( f, strID, strKey, lngBytesReceived, lngBytesSent );

		// Monthly user
        f = new File( this.strAccDir, "MU_" + strMonth + ".CSV" );
		strKey = strUser;
		this.accUpdate( f, strID, strKey, lngBytesReceived, lngBytesSent );

		// Monthly domain
        f = new File( this.strAccDir, "MD_" + strMonth + ".CSV" );
		strKey = HelperExtract.splitUserName_getDomain( strUser );
		this.accUpdate( f, strID, strKey, lngBytesReceived, lngBytesSent );

		Configuration.logContext.write( "D Accounts updated" );
	}

	/**
	 * Updates bytes transferred for specified key in accounting file
     * @param	f               - Existing or non-existing accounting file
     * @param	strKey			- User or domain
     * @param	lngBytesReceived	- # of received bytes
     * @param	lngBytesSent		- # of sent bytes
	 */

	private void accUpdate( File f, String strID, String strKey, long lngBytesReceived, long lngBytesSent )
	{
		// Failures are logged and swallowed, so a broken accounting file never stops mail
		// handling; the caller gets no sign that the update was lost.
		RandomAccessFile raf = null;

		try
		{

			// One static lock covers all accounting files, so the read-modify-write of a record
			// cannot interleave with another thread or instance.
			synchronized( lckAccounting )
			{
				raf = new RandomAccessFile( f, "rw" );

				// Records are fixed-width slots of ACC_LENGTH bytes, slot zero being the header; a
				// record is found by seeking to i * ACC_LENGTH, so every record string written
				// must fill exactly one slot.
				int intRecs = (int) (raf.length() / AccountingRecord.ACC_LENGTH);

				// An empty or new file gets the header row first; intRecs becomes 1, the search
				// loop below does not run, i stays 1 and the new record goes to slot 1.
				if ( intRecs == 0 )
				{

					StringBuffer strb = new StringBuffer();

					strb.append( "*" );
					strb.append( AccountingRecord.ACC_SEPARATOR );
					strb.append( Helper.lset( "Username/Domain", 129, ' ' ) );
					strb.append( AccountingRecord.ACC_SEPARATOR );
					strb.append( Helper.rset( "Bytes rcv", 11, ' ' ) );
					strb.append( AccountingRecord.ACC_SEPARATOR );
					strb.append( Helper.rset( "Bytes snd", 11, ' ' ) );
					strb.append( "\r\n" );

					raf.writeBytes( strb.toString() );
					intRecs++;

				}

				String strAcc = null;
				AccountingRecord rec = new AccountingRecord();

				// Declared outside the loop so the check after it can tell whether the key was
				// found: a break leaves i below intRecs, a full scan leaves i equal to intRecs.
				int i = 1;

				for (i = 1; i < intRecs; i++ )
				{
					// Keys are matched with equals, so case matters: "A@x" and "a@x" get separate
					// records.
					raf.seek( i * AccountingRecord.ACC_LENGTH );
					strAcc = raf.readLine();

					rec.parse( strAcc );

					// The byte counts are added to the stored record and written back into the
					// same slot, leaving neighbouring records untouched.
					if ( rec.strKey.equals( strKey ) )
					{
						rec.lngBytesReceived += lngBytesReceived;
						rec.lngBytesSent += lngBytesSent;
						raf.seek( i * AccountingRecord.ACC_LENGTH );
						raf.writeBytes( rec.toString() );

						break;
					}
				}

				// Append a new record if the key was not found
				if ( i >= intRecs )
				{
					// The new record is placed in the slot right after the last one, growing the
					// file by one slot.
					raf.seek ( intRecs * AccountingRecord.ACC_LENGTH );
					rec = new AccountingRecord( strID, strKey, lngBytesReceived, lngBytesSent );
					raf.writeBytes( rec.toString() );
				}
			}
		}
		catch (Throwable t)
		{
			Configuration.logContext.write( "? Cannot update accounting", t );
		}

		finally
		{
			Helper.close( raf );
		}
	}

	/**
	 * Returns true if the given name denotes a single entry inside its storage directory
	 */

	private static boolean isPlainName( String strName )
	{
		// Guards every file name built from outside input: null, empty, "." and ".." are rejected,
		// as is any name holding '/' or the platform separator, so "a/b" or "..\x" on Windows
		// cannot leave the storage directory.
		if ( strName == null || strName.length() == 0 ) return false;
		if ( strName.equals( "." ) || strName.equals( ".." ) ) return false;
		if ( strName.indexOf( '/' ) != -1 ) return false;
		if ( strName.indexOf( File.separatorChar ) != -1 ) return false;
		return true;
	}

	private String ascii2hex( String s )
	{
		// Builds the key part of key-data file names: each character becomes its hex code, joined
		// by '-', so "k1" becomes "6b-31". The separator keeps the name free of path characters.
		StringBuffer strb = new StringBuffer();

		for ( int i = 0; i < s.length(); i++)
		{
			strb.append( Integer.toHexString( s.charAt( i ) ) );
			strb.append( "-" );
		}

		// Drops the trailing '-'; for an empty key nothing was appended and the result is the
		// empty string.
		if ( strb.length() > 0 ) strb.setLength( strb.length() - 1 );

		return strb.toString();
	}

	private String buildShortname( String strRoot, String strLongName )
	{
		// Maps a possibly long name to a folder "root + first intMailPathPreLen characters +
		// zero-padded counter". Each such folder holds a $truename file with the full name, so two
		// names sharing the prefix get different counters.
		String strShortName = null;
		String strMatch     = strLongName;

		// With the default 38, a 50-character domain is cut to its first 38 characters; shorter
		// names are used whole.
		if ( strMatch.length() > this.intMailPathPreLen ) strMatch = strMatch.substring( 0, this.intMailPathPreLen );
		strShortName = "";

		boolean blnMatch = false;
		File    flTRUENAME = null;
		BufferedReader br = null;

		// The loop tries counters from 0 up to this bound minus one; with width 2 the bound is 99,
		// so suffixes 00 through 98 are probed.
		int intSuffixCounter = ( (int) Math.pow( 10, this.intMailPathCntLen ) ) - 1;

		for ( int i = 0; i < intSuffixCounter; i++ )
		{
			// Example: root "mails/", name "example.org", width 2 gives "mails/example.org00",
			// then "mails/example.org01" if 00 belongs to another name.
			strShortName = strRoot + strMatch + HelperFormat.rset( i, this.intMailPathCntLen, '0' );
			flTRUENAME = new File( strShortName, FileStorage.TRUENAME );
			// An existing folder is reused only when the first line of its $truename equals the
			// full name; otherwise the next counter is tried.
			if ( flTRUENAME.exists() )
			{
				try
				{
					br = new BufferedReader( new FileReader( flTRUENAME ) );
					// A $truename file with no lines makes readLine return null, and the call on
					// it throws NullPointerException, which none of these catch blocks handles.
					blnMatch = br.readLine().equals( strLongName );
				}
				catch( FileNotFoundException ex1 )
				{
					Configuration.logContext.write( ex1 );
					return null;
				}
				catch( IOException ex2 )
				{
					Configuration.logContext.write( ex2 );
					return null;
				}
				finally
				{
					Helper.close( br );
				}
				if ( blnMatch ) break;
			}
			else
			{
				(new File( strShortName )).mkdirs();
				// The first free counter claims the folder: it is created and $truename records
				// the full name, so later lookups of the same name stop here.
				PrintWriter pw = null;
				try
				{
					pw = new PrintWriter( new FileWriter( flTRUENAME ) );
					pw.println( strLongName );
					pw.flush();
					blnMatch = true;
				}
				catch( IOException ex1 )
				{
					Configuration.logContext.write( ex1 );
					return null;
				}
				finally
				{
					Helper.close( pw );
				}
				break;
			}
		}
		// Null means every counter in range belonged to another name or a read or write failed;
		// getStorageDir logs and returns null then.
		if ( !blnMatch ) strShortName = null;

    	return strShortName;
	}

	/**
	 * Check it' integrity; called from init()
	 */

	private void check()
	{
		// Only runs from init. All domains are parsed first, then all users of every domain, so
		// every corrupt record is logged before the single exception stops startup.
		boolean blnError = false;
		Configuration.logContext.write( "# Integrity check" );
		String strDomain = "";
		String strUser = "";
		Vector vecDomains = this.domainReadAll_Impl();
		Vector vecUser    = null;
		DomainRecord dom = null;
		UserRecord   usr = null;

		// The parsed records are discarded; only whether recordImport throws matters.
		for ( int i = 0; i < vecDomains.size(); i++ )
		{
			strDomain = (String) vecDomains.elementAt( i );
			try
			{
				dom = this.domainRead_Impl( strDomain );
			}
			catch( Throwable t )
			{
				Configuration.logContext.write( "? Corrupted domain: " + strDomain + " [" + t.toString() + "]" );
				blnError = true;
			}
		}

		for ( int d = 0; d < vecDomains.size(); d++ )
		{
			strDomain = (String) vecDomains.elementAt( d );
			vecUser   = this.userReadAllByDomain_Impl( strDomain );

			for ( int i = 0; i < vecUser.size(); i++ )
			{
				strUser = (String) vecUser.elementAt( i );
				try
				{
					usr = this.userRead_Impl( strUser );
				}
				catch( Throwable t )
				{
					Configuration.logContext.write( "? Corrupted user: " + strUser + " [" + t.toString() + "]" );
					blnError = true;
				}
			}
		}

		// Throwing here reaches the constructor, which disposes the instance and rethrows, so the
		// server does not start with unreadable records.
		if ( blnError ) throw new InitializationException();

		Configuration.logContext.write( "# Integrity check end" );
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#cleanup_Impl(boolean)
	 */
	protected void cleanup_Impl( boolean blnStartupMode ) throws Throwable
	{
		// Three passes: old backup folders, user mail folders and the outbound folder. In startup
		// mode every deleted or locked mail is handled regardless of its lock age.
		Configuration.logContext.write( "# Starting Cleanup" );
		long	lngTime = TimeFactory.getTime();

		// Mail backup deletion

		if ( this.intBackupMailKeep > 0 )
		{
			Configuration.logContext.write( "D Removing mail backup" );

			String strDeleteDate = null;
			String strBackupDir  = null;

			synchronized ( this.sdf )
			{
				// Cutoff date: now minus keep days; with 7 days that is 7 * 86,400,000 =
				// 604,800,000 ms earlier, formatted as "yyyyMMdd".
				this.datBuffer.setTime( TimeFactory.getTime() - ( (long) this.intBackupMailKeep * 1000 * 60 * 60 * 24 ) );
				strDeleteDate = this.sdf.format( this.datBuffer );
			}

			strBackupDir  = Helper.platformPath( this.strBackupMailDir );

			// Backup folders are named "yyyyMMdd" by getMailBackupDir, so a numeric name compared
			// as a string orders by date, and every folder up to and including the cutoff day is
			// removed.
			String[] strDirs = (new File( this.strBackupMailDir )).list();

			File flBackupDir = null;
			String[] strDeleteFiles = null;

			for ( int i = 0; i < strDirs.length; i++ )
			{
				flBackupDir = new File( strBackupDir, strDirs[ i ] );
				// Non-folders and non-numeric names are skipped, so other content placed in the
				// backup directory survives.
				if ( flBackupDir.isDirectory() )
					if ( HelperValidate.isNumeric( strDirs[ i ] ) )
						if ( strDirs[ i ].compareTo( strDeleteDate ) <= 0 )
						{
							strDeleteFiles = (new File( flBackupDir, File.separator )).list();
							for ( int j = 0; j < strDeleteFiles.length; j++ ) (new File( flBackupDir, strDeleteFiles[ j ] )).delete();
							flBackupDir.delete();
							// The count is halved because each queue entry backed up leaves two
							// files here: the queue file moved by mailProcessQueueRemove_Impl and
							// the temp file moved by tempDelete_Impl.
							Configuration.logContext.write( "D Removed outdated backup mail directory " + flBackupDir + " with " + ( strDeleteFiles.length / 2 ) + " mails" );
						}
			}
		}

		// Delete mail directories of non-existing domains and users, remove deleted and unlock locked mails

		String strCurrentDomain = "";
		String strCurrentUser   = "";

		Configuration.logContext.write( "D Checking usermaildir" );

		// The mail root holds one shortname folder per domain, each holding one shortname folder
		// per user, as built by getStorageDir.
		File flDomainDir = new File( this.strUserMailDir );
		String[] strDomains = (new File( flDomainDir, "" )).list();
		File flUserDir = null;

		for ( int intDomains = 0; intDomains < strDomains.length; intDomains++ )
		{
			flUserDir = new File( flDomainDir, strDomains[ intDomains ] );
			if ( !flUserDir.isDirectory() ) continue;

			// Folder names are shortened, so the real domain comes from $truename; a folder
			// without one is skipped.
			strCurrentDomain = this.readTruename( flUserDir.getPath() );
			if ( strCurrentDomain == null ) continue;

			// A mail folder whose domain record is gone is removed through domainDelete_Impl,
			// which also deletes remaining user records of that domain.
			if ( this.domainRead_Impl( strCurrentDomain ) == null )
			{
				Configuration.logContext.write("! Deleting maildirectory for non-existing domain " + strCurrentDomain );
				this.domainDelete_Impl( strCurrentDomain );
				continue;
			}

			String[] strUsers = (new File( flUserDir, "" )).list();
			File flMailDir = null;
			for ( int intUsers = 0; intUsers < strUsers.length; intUsers++ )
			{
				flMailDir = new File( flUserDir, strUsers[ intUsers ] );
				if ( !flMailDir.isDirectory() ) continue;

				String strTrueUser = this.readTruename( flMailDir.getPath() );
				if ( strTrueUser == null ) continue;
				strCurrentUser = strTrueUser + "@" + strCurrentDomain;

				// Rebuilds "user@domain" from both $truename files to match the user record name.
				if ( this.userRead_Impl( strCurrentUser ) == null )
				{
					Configuration.logContext.write("! Deleting maildirectory for non-existing user " + strCurrentUser );
					this.userDelete_Impl( strCurrentUser );
					continue;
				}

				String[] strMails = (new File( flMailDir, "" )).list();
				File flMail = null;
				MailHeaderRecord mhr = null;

				for ( int intMails = 0; intMails < strMails.length; intMails++ )
				{
                   	
					// Other files, such as ".damaged" copies made by mailReadHeader_Internal, are
					// left alone.
					if ( !strMails[ intMails ].endsWith( MAIL_EXT ) ) continue;

					flMail = new File( flMailDir, strMails[ intMails ]);
					mhr = this.mailReadHeader_Internal( flMail.getPath() );

					// 1,800,000 ms is 30 minutes: deleted or locked mails whose lock timestamp is
					// younger are left for a later run, unless this is the startup pass.
					if ( mhr != null && ( lngTime - mhr.getMailLockedTimestamp() >= 1800000L || blnStartupMode ) )
					{
						if ( mhr.getMailDeleted() )
						{
							Configuration.logContext.write( "D Delete mail " + mhr.toString() );
							flMail.delete();
						}

						else if ( mhr.getMailLocked() )
						{
							Configuration.logContext.write( "! Unlocked mail " + mhr.toString() );
							mhr.setMailLocked( false );
							this.mailWriteHeader_Impl( mhr );
						}

					}
				}
			}
		}

		// Outbound mails

		Configuration.logContext.write( "D Checking outbound" );
		// Outbound mails sit flat in one folder, so the same rule as above is applied without the
		// domain and user walk.
		String[] strMails = (new File( this.strOutMailDir, "" )).list();
		File flMail = null;
		MailHeaderRecord mhr = null;

		for ( int intMails = 0; intMails < strMails.length; intMails++ )
		{
                   	
			if ( !strMails[ intMails ].endsWith( MAIL_EXT ) ) continue;

			flMail = new File( this.strOutMailDir, strMails[ intMails ] );
			mhr = this.mailReadHeader_Internal( flMail.getPath() );

			if ( mhr != null && ( lngTime - mhr.getMailLockedTimestamp() >= 1800000L || blnStartupMode ) )
			{
				if ( mhr.getMailDeleted() )
				{
					Configuration.logContext.write( "D Delete mail " + mhr.toString() );
					flMail.delete();
				}

				else if ( mhr.getMailLocked() )
				{
					Configuration.logContext.write( "! Unlocked mail " + mhr.toString() );
					mhr.setMailLocked( false );
					this.mailWriteHeader_Impl( mhr );
				}

			}
		}
		Configuration.logContext.write( "# Cleanup finished" );
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#commit_Impl()
	 */
	protected void commit_Impl() throws Throwable
	{
		// Committing only forgets the listed files; the data is already on disk, so a later
		// rollback can no longer delete it.
		Configuration.logContext.write( "D Commit " + this.vecFilesWritten.size() + " files" );
		this.vecFilesWritten.removeAllElements();
		// nothing to do in files :)
	}

	/**
	 * Converts a mail directory (specified by strUserMailDir) from 2.30c12 structure
	 * to 2.30c13 structure
	 */

	private void convert()
	{
		// Moves mail files found directly in the mail root into the folder they now belong to:
		// outbound for external mail, otherwise the folder of the first redirected recipient.
		String[] strFiles = (new File( this.strUserMailDir )).list();

		try
		{
			for ( int i = 0; i < strFiles.length; i++ )
			{
				if ( strFiles[ i ].endsWith( FileStorage.MAIL_EXT ) )
				{
					MailHeaderRecord mhr = this.mailReadHeader_Internal( this.strUserMailDir + strFiles[ i ] );
					Configuration.logContext.write( "D Converting mail " + mhr.toString() );

					String strTargetDir = null;

					if ( mhr.getExternalMail() ) strTargetDir = this.strOutMailDir;
					else strTargetDir = this.getStorageDir( mhr.getEnvelopeTo_Redirected()[ 0 ] );

					// Read/Write stuff

					File flSource = new File( this.strUserMailDir, strFiles[ i ] );
					// The target name is the header UID, not the source file name, so readers that
					// build paths from the UID find the file.
					File flTarget = new File( strTargetDir, mhr.getUID() + FileStorage.MAIL_EXT );

		   	   		LineReader lrSource = new LineReader( new FileInputStream( flSource ) );
					LineWriter lwTarget = new LineWriter( new FileOutputStream( flTarget ) );

					String strBuffer = null;

					while ( (strBuffer = lrSource.readln()) != null )
					{
						lwTarget.println( strBuffer );
					}

					lwTarget.flush();

					Helper.close( lrSource );
					Helper.close( lwTarget );

					// The source is deleted only after a full copy; an IOException before this
					// leaves it in place.
					flSource.delete();
				}
			}
		}
		catch (IOException ex)
		{
			Configuration.logContext.write( "! Cannot convert mail directory (2.30c12->c13), abort", ex );
			// Any IOException aborts startup, since init calls this from the constructor.
			throw new StorageException();
		}
	}

	private void deldir( String strDirectory )
    {
		// Paths from getStorageDir end with a separator; it is removed before the delete.
		// File.delete removes only an empty directory, so the caller must have emptied it.
		if ( strDirectory.endsWith( "/" ) || strDirectory.endsWith( "\\" ) )
		{
			strDirectory = strDirectory.substring( 0, strDirectory.length() - 1 );
		}
		(new File( strDirectory )).delete();
	}

	/* (non-Javadoc)
	 * @see de.norvania.util.Application#dispose()
	 */
	public void dispose()
	{
		// rollback runs before the list is set to null because rollback_Impl returns at once when
		// the list is null, and files from an uncommitted transaction would then remain.
		this.setThreadName();
		this.blnDisposed = true;

		// Tell StorageManager class to rollback, abandoning all transactions
		this.rollback();

		// Dispose base class
		super.dispose();

		// Dropping the list makes a second dispose or rollback a no-op.
		this.vecFilesWritten     = null;
		this.resetThreadName();
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#domainDelete_Impl(java.lang.String)
	 */
	protected final void domainDelete_Impl( String strDomain ) throws Throwable
	{
		// Order: user records, domain record, mail folders one level deep, the domain folder, then
		// alias references in remaining domains.
		if ( !isPlainName( strDomain ) ) throw new IOException( "Invalid domain name" );

		// Delete all users of the domain

		String strTest = "@" + strDomain;
		// User files are named "user@domain", so a suffix match on "@domain" finds the domain's
		// users; their mail folders are removed with the domain folder below.
		File f = new File( this.strUserDir );
		String[] s = f.list();
		for ( int i = 0; i < s.length; i++ ) if ( s[ i ].endsWith( strTest ) ) (new File( this.strUserDir, s[ i ] )).delete();

		// Delete domain itself

		(new File( this.strDomainDir, strDomain )).delete();

		// getStorageDir creates the domain folder if it does not exist, so the listing below sees
		// at least an empty folder unless the name is rejected.
		String strMailDir = this.getStorageDir( strDomain );
		String[] strUsers = (new File( strMailDir )).list();
		File  flSubDir = null;
		String[] strMails = null;

		// Each user folder is emptied first, including its $truename, because File.delete only
		// removes empty directories.
		for ( int i = 0; i < strUsers.length; i++ )
		{
			flSubDir = new File( strMailDir, strUsers[ i ] );
			if ( flSubDir.isDirectory() )
			{
				strMails = flSubDir.list();
				for ( int t = 0; t < strMails.length; t++ ) (new File( flSubDir.getPath(), strMails[ t ] )).delete();
			}
			flSubDir.delete();
		}
		// The domain folder's own $truename was removed in the loop above, as plain files are
		// deleted there too.
		this.deldir( strMailDir );

		// Clear alias references

		String[] strFiles = (new File( this.strDomainDir )).list();
		DomainRecord dom = null;

		// Any domain that named the deleted one as its alias gets an empty alias and is written
		// back. The comparison ignores case.
		for ( int i = 0; i < strFiles.length; i++ )
		{
			dom = this.domainRead_Impl( strFiles[ i ] );
			if ( dom.getDomainAlias().equalsIgnoreCase( strDomain ) )
			{
				dom.setDomainAlias( "" );
				this.domainWrite_Impl( dom );
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#domainReadAll_Impl()
	 */
	protected final Vector domainReadAll_Impl()
	{

		// Listing and filtering happen under the domain lock so a name half-way through the "$$"
		// write-then-rename cycle is not seen in a torn state by this instance.
		Vector v = new Vector();

		synchronized( lckDomain )
		{
			File f = new File( this.strDomainDir );
			String[] s = f.list();
			// Names are sorted after leaving the lock, giving callers a stable order.
			for ( int i = 0; i < s.length; i++ ) if ( !s[ i ].equals( "$$" ) ) v.addElement( s[ i ] );
        }

		Helper.sortVector( v );
		return v;

	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#domainRead_Impl(java.lang.String)
	 */
	protected final DomainRecord domainRead_Impl( String strDomain )
	throws IOException
	{
		// Null means "no such domain"; an invalid name is treated the same, so lookups with path
		// characters simply miss.
		if ( strDomain.length() == 0 ) return null;
		if ( !isPlainName( strDomain ) ) return null;

		synchronized( lckDomain )
		{
			File f = new File( this.strDomainDir, strDomain );
			if ( !f.exists() ) return null;

			DomainRecord dom = new DomainRecord();

			// Read via FileReader. Java 1.1 style...
			FileReader fr = new FileReader( f );
			// The buffer is sized by the file length and filled in one read call; the string
			// passed to recordImport is the whole record.
			char[] ch = new char[ (int) f.length() ];
			fr.read( ch );
			dom.recordImport( new String( ch ) );
			fr.close();
			return dom;

        }

    }

	/** 
	 * Tries to rename a domain
    */ 

	protected void domainRename_Impl(String strOldDomain, String strNewDomain) throws Throwable
	{
		// Steps: copy the record under the new name, turn the old record into an alias of the new
		// one, move every mail, then copy users and delete the old ones.
		DomainRecord domOld = this.domainRead_Impl(strOldDomain);
		if (domOld==null) throw new IOException ("Source domain doesn't exist");

		DomainRecord domNew = this.domainRead_Impl(strNewDomain);
		if (domNew!=null) throw new IOException ("Target domain already exists");

		// The new record is a copy made through export and import, so both records keep the same
		// settings except the name.
		domNew = new DomainRecord();
		domNew.recordImport(domOld.recordExport());
		domNew.setDomainName(strNewDomain);
		this.domainWrite_Impl(domNew);

		// The old domain record is kept, now as an alias pointing at the new name.
		domOld.setDomainAlias(strNewDomain);
		this.domainWrite_Impl(domOld); // set this domain to be an alias

		// Transfer mails

		String strDomainDir = this.getStorageDir(strOldDomain);
		// Mails are moved before users are renamed; mailMove_Impl finds each target folder from
		// the rewritten recipient.
		String[] strUsers = (new File(strDomainDir)).list();
		File flUser = null;
		String[] strMails = null;
		MailHeaderRecord mhrOld = null;
		MailHeaderRecord mhrNew = null;
		String strUsrDom = "";

		for (int intUsers=0; intUsers<strUsers.length; intUsers++)
		{
			flUser = new File(strDomainDir,strUsers[intUsers]);
			if (flUser.isDirectory())
			{
				strMails = flUser.list();
				for (int intMails=0; intMails<strMails.length; intMails++)
				{
					if (strMails[intMails].endsWith(MAIL_EXT))
					{
						// Corrupt mails come back as null after being renamed ".damaged", and are
						// skipped.
						mhrOld = this.mailReadHeader_Internal(flUser.getPath()+File.separator+strMails[intMails]);
						if (mhrOld!=null)
						{
							mhrNew = new MailHeaderRecord();
							mhrNew.recordImport(mhrOld.recordExport());
							// Only the first redirected recipient is kept: the copy gets its
							// recipients reset and a single "user@newdomain", where user is the
							// part before '@'.
							strUsrDom = mhrNew.getEnvelopeTo_Redirected()[0];
							mhrNew.recipientReset();
							mhrNew.addEnvelopeTo_Redirected(
								HelperExtract.splitUserName_getUser(strUsrDom)+ "@" + strNewDomain
								);
							this.mailMove_Impl(mhrOld, mhrNew);
						}
					}
				}
			}
		}

		// The user list is read by the old domain suffix; each record is copied under
		// "user@newdomain".
		Vector vecUsers = this.userReadAllByDomain_Impl(strOldDomain);
		String strUser = "";
		UserRecord usrOld = null;
		UserRecord usrNew = null;
	
		for (int i=0; i<vecUsers.size(); i++)
		{

			strUser = (String) vecUsers.elementAt(i);
			usrOld = this.userRead_Impl(strUser);

			usrNew = new UserRecord();
			usrNew.recordImport(usrOld.recordExport());
			usrNew.setUserName(HelperExtract.splitUserName_getUser(strUser)+ "@" + strNewDomain);
			// userDelete_Impl also removes the old user's mail folder and strips the old name from
			// other users' copy lists.
			this.userWrite_Impl(usrNew);

			// Only delete user if successfully written
			this.userDelete_Impl(strUser);

		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#domainWrite_Impl(net.welvora.mta.storage.DomainRecord)
	 */
	protected final void domainWrite_Impl( DomainRecord dom ) throws IOException
	{
		// The name is checked before the lock, so a rejected name never creates a "$$" file.
		if ( !isPlainName( dom.getDomainName() ) ) throw new IOException( "Invalid domain name" );

		synchronized ( lckDomain )
		{
			// The record is fully written to "$$name" first, so a failed write leaves the old
			// record intact.
			File flTmp = new File( this.strDomainDir, "$$" + dom.getDomainName() );
			File flNew = new File( this.strDomainDir, dom.getDomainName() );

			// Write via Filewriter. Java 1.1 style...

			FileWriter fw = new FileWriter( flTmp );
			fw.write( dom.recordExport() );
			fw.flush();
			fw.close();

			// Kill original
			flNew.delete();

			// Between delete and rename the record is missing on disk; readers in this process
			// wait on lckDomain and do not see that gap.
			flTmp.renameTo( flNew );
        }
    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#filterDelete_Impl(java.lang.String)
	 */
	protected final void filterDelete_Impl( String strFilter )
	{
		// No name check is made here, unlike filterRead_Impl.
		synchronized( lckFilter )
		{
			(new File( this.strFilterDir, strFilter )).delete();
        }
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#filterReadAll_Impl()
	 */
	protected final Vector filterReadAll_Impl() throws Throwable
	{
		Vector v = new Vector();

		synchronized( lckFilter )
		{
			File f = new File( this.strFilterDir );
			String[] s = f.list();
			for ( int i = 0; i < s.length; i++ ) v.addElement( s[ i ] );
        }

		Helper.sortVector( v );
		return v;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#filterRead_Impl(java.lang.String)
	 */
	protected final FilterRecord filterRead_Impl( String strName ) throws Throwable
	{
		// Empty or invalid names read as "not found" rather than throwing.
		if ( strName.length() == 0 ) return null;
		if ( !isPlainName( strName ) ) return null;

		File f = new File( this.strFilterDir, strName );
		if ( !f.exists() ) return null;

		synchronized( lckFilter )
		{
			FilterRecord rr = new FilterRecord();

			// Read via FileReader. Java 1.1 style...
			FileReader fr = new FileReader( f );
			char[] ch = new char[ (int) f.length() ];
			fr.read( ch );
			rr.recordImport( new String( ch ) );
			fr.close();
			return rr;
        }
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#filterWrite_Impl(net.welvora.mta.storage.FilterRecord)
	 */
	protected final void filterWrite_Impl( FilterRecord rr ) throws Throwable
	{
		// Same write-to-"$$", delete, rename sequence as domainWrite_Impl, under the filter lock.
		synchronized( lckFilter )
		{
			File flTmp = new File( this.strFilterDir, "$$" + rr.getName() );
			File flNew = new File( this.strFilterDir, rr.getName() );

			// Write via Filewriter. Java 1.1 style...

			FileWriter fw = new FileWriter( flTmp );
			fw.write( rr.recordExport() );
			fw.flush();
			fw.close();

			// Kill original
			flNew.delete();

			flTmp.renameTo( flNew );
        }
	}

	/**
	 * Returns mail backup directory and adjusts variables
	 * Returns null if deactivated
	 */

	private String getMailBackupDir()
	{
		// Empty means backup is off, because getPath returns "" for an empty setting.
		if ( this.strBackupMailDir.length() == 0 ) return null;

		synchronized ( this.sdf )
		{
	
		String strDate = null;
		String strDir  = null;

		this.datBuffer.setTime( TimeFactory.getTime() );
		strDate = this.sdf.format( this.datBuffer );
		// One folder per day: backupmaildir + "yyyyMMdd" + separator, created if missing;
		// cleanup_Impl removes these by name.
		strDir  = Helper.platformPath( this.strBackupMailDir + strDate + File.separator );

		(new File( strDir )).mkdirs();

		return strDir;
		}
	}

	private String getPath( String strKey )
	{
		// Every configured directory goes through here: platform separators, a trailing separator
		// and creation on disk, so later code can append file names and need not check existence.
		String strDir = Helper.platformPath( FileStorage.prpConfig.getProperty( strKey ) );
    	// An empty setting stays empty and no folder is created; backupmaildir uses this to mean
    	// backup is off.
    	if ( strDir.length() == 0 ) return "";
    	if ( !strDir.endsWith( File.separator ) ) strDir += File.separator;
    	(new File( strDir )).mkdirs();
    	return strDir;
	}

	/**
	 * Returns storage directory; creates it if nesessary (instead of init(), since it's dynamic)
	 * @params	strPath is 'user@domain' or 'domain'
	 */

	private String getStorageDir( String strPath )
	{
		// Input without '@' names a domain folder; "user@domain" names the user folder inside it.
		String strDomain = null;
		String strUser   = null;

		if ( strPath.indexOf( "@" ) == -1 )
		{
			strDomain = strPath;
			strUser   = null;
		}
		else
		{
			strDomain = HelperExtract.splitUserName_getDomain( strPath );
			strUser   = HelperExtract.splitUserName_getUser( strPath );
		}

		// Both parts must pass isPlainName; null tells the caller the path could not be formed.
		if ( !isPlainName( strDomain ) || ( strUser != null && !isPlainName( strUser ) ) )
		{
			Configuration.logContext.write( "? Invalid storage path for " + strPath );
			return null;
		}


		String strRoot = this.strUserMailDir;

		// The domain part is shortened and claimed first, so a new user's folder is always created
		// inside its domain folder.
		strRoot = this.buildShortname( strRoot, strDomain );
    	if ( strRoot == null )
    	{
    		Configuration.logContext.write( "? Cannot create domain shortname path for " + strPath );
			return null;
    	}
		strRoot += File.separator;

    	// Domain-only requests stop here, for example in domainDelete_Impl and
    	// mailGetHeadersForDomain_Impl.
    	if ( strUser == null ) return strRoot;

		strRoot = this.buildShortname( strRoot, strUser );
		if ( strRoot == null )
		{
			Configuration.logContext.write( "? Cannot create user shortname path for " + strPath );
			return null;
        }
		strRoot += File.separator;

		return strRoot;
	}

	private String hex2ascii( String s )
	{
		StringBuffer  strb = new StringBuffer();
		// Inverse of ascii2hex: "6b-31" splits at '-' into "6b" and "31", parsed base 16 to 'k'
		// and '1', giving "k1".
		StringTokenizer strt = new StringTokenizer( s, "-" );

		while ( strt.hasMoreTokens() ) strb.append( (char) Integer.valueOf( strt.nextToken(), 16 ).intValue() );

		return strb.toString();
	}

	private void init()
	{
		// Static setup runs once per class; conversion must come before the check so moved mails
		// are already in place.
		if ( !FileStorage.blnIsInitialized )
		{
			FileStorage.blnIsInitialized = true;
			this.initConfig();
			this.convert();
			this.check();
		}

		// Per-instance state is set up on every construction, because each instance has its own
		// transaction list and formatter.
		this.vecFilesWritten = new Vector();
		this.sdf = new SimpleDateFormat();
		this.sdf.applyPattern( "yyyyMMdd" );
		this.datBuffer = new Date();
	}

	private void initConfig()
	{
		// Defaults cover every key; the ini file may set only some of them, but it must exist and
		// load, or startup fails.
		FileStorage.prpConfig = new Properties();

		FileStorage.prpConfig.put( "domaindir", "./domains/" );
		FileStorage.prpConfig.put( "userdir", "./users/" );
		FileStorage.prpConfig.put( "maildir", "./mails/" );
		FileStorage.prpConfig.put( "outmaildir", "./mails/outbound/" );
		FileStorage.prpConfig.put( "tempmaildir", "./mails/temp/" );
		FileStorage.prpConfig.put( "accdir", "./accounting/" );
		FileStorage.prpConfig.put( "filterdir", "./filters/" );
		FileStorage.prpConfig.put( "keydatadir", "./misc/" );
		FileStorage.prpConfig.put( "mailinglistdir", "./mailinglists/" );
		FileStorage.prpConfig.put( "mailpath_pre_len", "38" );
		FileStorage.prpConfig.put( "mailpath_cnt_len", "2" );
		FileStorage.prpConfig.put( "backupmaildir", "" );
		FileStorage.prpConfig.put( "backupmailkeep", "0" );

		InputStream in = null;

		try
		{
			in = new FileInputStream( FileStorage.CONFIG );
			// Properties.load keeps the defaults above for any key the file does not set.
			FileStorage.prpConfig.load( in );
		}
		catch (Throwable e)
		{
			// dispose is called here and again by the constructor's catch, so dispose must
			// tolerate being called twice.
			Configuration.logContext.write( "? " + FileStorage.CONFIG + " not found, abort" );
			this.dispose();
			throw new InitializationException();
		}
		finally
		{
			Helper.close( in );
		}

		// Each getPath call creates its directory, so after this every configured folder exists.
		this.strDomainDir   = this.getPath( "domaindir" );
		this.strUserDir     = this.getPath( "userdir" );
		this.strUserMailDir = this.getPath( "maildir" );
		this.strOutMailDir = this.getPath( "outmaildir" );
		this.strTempMailDir = this.getPath( "tempmaildir" );
		this.strAccDir      = this.getPath( "accdir" );
		this.strFilterDir   = this.getPath( "filterdir" );
		this.strKeyDataDir = this.getPath( "keydatadir" );
		this.strMailingListDir = this.getPath( "mailinglistdir" );

		// These values must be integers; parseInt throws NumberFormatException otherwise, which
		// the constructor turns into InitializationException.
		this.intMailPathPreLen = Integer.parseInt( FileStorage.prpConfig.getProperty( "mailpath_pre_len" ) );
		this.intMailPathCntLen = Integer.parseInt( FileStorage.prpConfig.getProperty( "mailpath_cnt_len" ) );
		this.strBackupMailDir     = this.getPath( "backupmaildir" );
		this.intBackupMailKeep    = Integer.parseInt( FileStorage.prpConfig.getProperty( "backupmailkeep" ) );

		Configuration.logContext.write( "D Domain directory: " + this.strDomainDir );
		Configuration.logContext.write( "D User directory  : " + this.strUserDir );
		Configuration.logContext.write( "D Mail directory  : " + this.strUserMailDir );
		Configuration.logContext.write( "D Outbound dir.   : " + this.strOutMailDir );
		Configuration.logContext.write( "D TempMail dir.   : " + this.strTempMailDir );
		Configuration.logContext.write( "D Accounting      : " + this.strAccDir );
		Configuration.logContext.write( "D Filters         : " + this.strFilterDir );
		Configuration.logContext.write( "D KeyData         : " + this.strKeyDataDir );
		Configuration.logContext.write( "D Mailinglists    : " + this.strMailingListDir );
		Configuration.logContext.write( "D Pathlen         : " + this.intMailPathPreLen );
		Configuration.logContext.write( "D Pathsuffix      : " + this.intMailPathCntLen );
		Configuration.logContext.write( "D Backupmaildir   : " + this.strBackupMailDir );
		Configuration.logContext.write( "D Backupmailkeep  : " + this.intBackupMailKeep );

		File flUserMailDir = new File( this.strUserMailDir );
		File flOutMailDir  = new File( this.strOutMailDir );
		File flTempMailDir = new File( this.strTempMailDir );

		// The three mail folders must differ, because cleanup and listing treat every .ML file in
		// a folder as belonging to that folder's role; File.equals compares the path strings.
		if ( flUserMailDir.equals( flOutMailDir ) )
		{
			Configuration.logContext.write( "? maildir = outmaildir. Must be different directories" );
			throw new InitializationException();
		}

		if ( flUserMailDir.equals( flTempMailDir ) )
		{
			Configuration.logContext.write( "? maildir = tempmaildir. Must be different directories" );
			throw new InitializationException();
		}

		if ( flOutMailDir.equals( flTempMailDir ) )
		{
			Configuration.logContext.write( "? outmaildir = tempmaildir. Must be different directories" );
			throw new InitializationException();
		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#keyDataDelete_Impl(java.lang.String, java.lang.String, java.lang.String)
	 */
	protected final void keyDataDelete_Impl( String strApplName, String strUserName, String strKey ) throws Throwable
	{
		// File name is "application#user#hexkey"; isPlainName rejects names where the application
		// or user part brings a path separator.
		String strName = strApplName + "#" + strUserName + "#" + this.ascii2hex( strKey );
		if ( !isPlainName( strName ) ) return;

		synchronized( lckKeyData )
		{
			File f = new File( this.strKeyDataDir, strName );
			f.delete();
        }
    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#keyDataReadAll_Impl(java.lang.String, java.lang.String)
	 */
	protected final Vector keyDataReadAll_Impl( String strApplName, String strUserName ) throws Throwable
	{
		// With an empty application, the result holds "application#" prefixes; with an application
		// and empty user, user names; with both, the decoded keys of that user.
		Vector v = new Vector();

		synchronized( lckKeyData )
		{
			File f = new File( this.strKeyDataDir );
			String[] s = f.list();
			String ss = null;
			int pp1 = 0;
			int pp2 = 0;

			for ( int i = 0; i < s.length; i++ )
			{
				ss  = s[ i ];
				// pp1 is the position after the first '#', pp2 the second '#'. For "A#U#6b-31":
				// pp1 = 2, pp2 = 3.
				pp1 = ss.indexOf( "#" ) + 1;
				pp2 = ss.indexOf( "#", pp1 );
				// The prefix includes the '#': "A#U#6b-31" adds "A#", not "A". A file name without
				// '#' makes pp1 zero and adds an empty string.
				if ( strApplName.length() == 0 ) v.addElement( ss.substring( 0, pp1 ) );
				else if ( ss.startsWith( strApplName + "#" ) )
				{
					// Same example: with application "A" and user "", "U" is added; with user "U",
					// hex2ascii("6b-31") adds "k1".
					if ( strUserName.length() == 0 ) v.addElement( ss.substring( pp1, pp2 ) );
					else if ( ss.startsWith( strApplName + "#" + strUserName + "#" ) ) v.addElement( this.hex2ascii(ss.substring( pp2 + 1 ) ) );
				}
			}
        }

		Helper.sortVector( v );
		return v;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#keyDataRead_Impl(java.lang.String, java.lang.String, java.lang.String)
	 */
	protected final String keyDataRead_Impl( String strApplName, String strUserName, String strKey ) throws Throwable
	{
		// Missing or invalidly named entries return null; existing ones are returned whole,
		// without parsing.
		String strName = strApplName + "#" + strUserName + "#" + this.ascii2hex( strKey );
		if ( !isPlainName( strName ) ) return null;

		File fl = new File( this.strKeyDataDir, strName );
		if ( !fl.exists() ) return null;

		synchronized( lckKeyData )
		{
			FileReader fr = new FileReader( fl );
			char[] ch = new char[ (int) fl.length() ];
			fr.read( ch );
			fr.close();
			return new String( ch );
        }
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#keyDataWrite_Impl(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	protected final void keyDataWrite_Impl( String strApplName, String strUserName, String strKey, String strData ) throws Throwable
	{
		// The check throws, unlike read and delete, which quietly return.
		if ( !isPlainName( strApplName + "#" + strUserName + "#" + this.ascii2hex( strKey ) ) ) throw new IOException( "Invalid key data name" );

		synchronized( lckKeyData )
		{
			// Same "$$" temporary file, delete and rename sequence as the record writers; the hex
			// form keeps arbitrary key text out of the path.
			File flTmp = new File( this.strKeyDataDir, "$$" + strApplName + "#" + strUserName + "#" + this.ascii2hex( strKey ) );
			File flNew = new File( this.strKeyDataDir, strApplName + "#" + strUserName + "#" + this.ascii2hex( strKey ) );
			FileWriter fw = new FileWriter( flTmp );
			fw.write( strData );
			fw.close();
			flNew.delete();

			flTmp.renameTo( flNew );
        }
    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailGetAllHeaders_Impl()
	 */
	protected final Vector mailGetAllHeaders_Impl() throws Throwable
	{
		// Collects the headers of all user mails and all outbound mails

		Vector v = new Vector();

		// No lock is taken and no status is checked: deleted, locked, inbound and outbound mails
		// are all returned, and only unreadable files are left out.
		File flDomainDir = new File( this.strUserMailDir );
		String[] strDomains = (new File( flDomainDir, "" )).list();
		File flUserDir = null;

		for ( int intDomains = 0; intDomains < strDomains.length; intDomains++ )
		{
			flUserDir = new File( flDomainDir, strDomains[ intDomains ] );
			if ( !flUserDir.isDirectory() ) continue;

			String[] strUsers = (new File( flUserDir, "" )).list();
			File flMailDir = null;

			for ( int intUsers = 0; intUsers < strUsers.length; intUsers++ )
			{
				flMailDir = new File( flUserDir, strUsers[ intUsers ] );

				if ( !flMailDir.isDirectory() ) continue;
				String[] strMails = (new File( flMailDir, "" )).list();
				File flMail = null;
				MailHeaderRecord mhr = null;

				for ( int intMails = 0; intMails < strMails.length; intMails++ )
				{
                   	
					if ( !strMails[ intMails ].endsWith( MAIL_EXT ) ) continue;

					flMail = new File( flMailDir, strMails[ intMails ] );
					mhr = this.mailReadHeader_Internal( flMail.getPath() );

					if ( mhr != null ) v.addElement( mhr );

				}
			}
		}

		// Outbound mails are appended after all user mails.
		String[] strMails = (new File( this.strOutMailDir )).list();
		File flMail = null;
		MailHeaderRecord mhr = null;

		for ( int intMails = 0; intMails < strMails.length; intMails++ )
		{
                   	
			if ( !strMails[ intMails ].endsWith( MAIL_EXT ) ) continue;

			flMail = new File( this.strOutMailDir, strMails[ intMails ] );
			mhr = this.mailReadHeader_Internal( flMail.getPath() );

			if ( mhr != null ) v.addElement( mhr );

		}

		return v;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailGetHeadersForDomain_Impl(java.lang.String)
	 */
	protected final Vector mailGetHeadersForDomain_Impl( String strDomain ) throws Throwable
	{
		// Only mails held for local users that are neither deleted nor locked are returned, nested
		// by user folder.
		Vector v = new Vector();

		String strDomainDir = this.getStorageDir( strDomain );
		String[] strUsers = (new File( strDomainDir )).list();
		File flUser = null;
		String[] strMails = null;
		MailHeaderRecord mhr = null;

		for ( int intUsers = 0; intUsers < strUsers.length; intUsers++ )
		{
			flUser = new File( strDomainDir, strUsers[ intUsers ] );
			if ( flUser.isDirectory() )
			{
				strMails = flUser.list();

				for ( int intMails = 0; intMails < strMails.length; intMails++ )
				{
					if ( strMails[ intMails ].endsWith( MAIL_EXT ) )
					{
						mhr = this.mailReadHeader_Internal( flUser.getPath()+File.separator+strMails[ intMails ] );
						// getExternalMail marks outbound mail; such mail in a user folder is left
						// out.
						if ( mhr != null ) if ( !mhr.getExternalMail() ) if ( !mhr.getMailDeleted() ) if ( !mhr.getMailLocked() ) v.addElement( mhr );
					}
				}
			}
		}

		return v;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailGetHeadersForUser_Impl(java.lang.String)
	 */
	protected final Vector mailGetHeadersForUser_Impl( String strUserName ) throws Throwable
	{
		// Reads the user's shortname folder; getStorageDir creates it if missing, so a new user
		// gets an empty result.
		Vector v = new Vector();

		String strTargetDir = this.getStorageDir( strUserName );
		String[] strMails = (new File( strTargetDir )).list();
		MailHeaderRecord mhr = null;

		for ( int intMails = 0; intMails < strMails.length; intMails++ )
		{
			if ( strMails[ intMails ].endsWith( MAIL_EXT ) )
			{
				mhr = this.mailReadHeader_Internal( strTargetDir + strMails[ intMails ] );
				// Besides the status checks, the first redirected recipient must equal the
				// requested name exactly, case included.
				if ( mhr != null ) if ( !mhr.getExternalMail() ) if ( !mhr.getMailDeleted() ) if ( !mhr.getMailLocked() ) if ( mhr.getEnvelopeTo_Redirected()[ 0 ].equals( strUserName ) ) v.addElement( mhr );
			}
		}

		return v;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailGetHeadersToSend_Impl(int)
	 */
	protected final Vector mailGetHeadersToSend_Impl( int intUpperLimit, long lngRetryDelta ) throws Throwable
	{
		// Picks due outbound mails: external, not deleted, not locked, and with the next retry
		// time not in the future.
		Vector v = new Vector( intUpperLimit );

		long    lngCurrentTime = TimeFactory.getTime();

		String[] strMails = (new File( this.strOutMailDir )).list();
		MailHeaderRecord mhr = null;

		for ( int intMails = 0; intMails < strMails.length; intMails++ )
		{
			if ( strMails[ intMails ].endsWith( MAIL_EXT ) )
			{
				mhr = this.mailReadHeader_Internal( this.strOutMailDir + strMails[ intMails ] );

				if ( mhr == null ) continue;
				if ( !mhr.getExternalMail() ) continue;
				if ( mhr.getMailDeleted() ) continue;
				if ( mhr.getMailLocked() ) continue;

				// A retry time of zero or any past time is due.
				if ( mhr.getTimeNextRetry() <= lngCurrentTime )
				{
					v.addElement( mhr );
					if ( v.size() > intUpperLimit ) return v;
				}
			}

		}

		return v;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailinglistDelete_Impl(java.lang.String)
	 */
	protected final void mailinglistDelete_Impl( String strName )
	{
		// No name check is made here, unlike mailinglistRead_Impl.
		synchronized( lckMailingList )
		{
			(new File( this.strMailingListDir, strName )).delete();
        }
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailinglistReadAll_Impl()
	 */
	protected final Vector mailinglistReadAll_Impl()
	{
		Vector v = new Vector();

		synchronized( lckMailingList )
		{
			File f = new File( this.strMailingListDir );
			String[] s = f.list();
			for ( int i = 0; i < s.length; i++ ) v.addElement( s[ i ] );
        }

		Helper.sortVector( v );
		return v;

	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailinglistRead_Impl(java.lang.String)
	 */
	protected final MailingListRecord mailinglistRead_Impl( String strName ) throws IOException
	{
		// Empty or invalid names return null, as for domains and filters.
		if ( strName.length() == 0 ) return null;
		if ( !isPlainName( strName ) ) return null;

		File f = new File( this.strMailingListDir, strName );
		if ( !f.exists() ) return null;

		synchronized( lckMailingList )
		{
			MailingListRecord mlr = new MailingListRecord();

			// Read via FileReader. Java 1.1 style...
			FileReader fr = new FileReader( f );
			char[] ch = new char[ (int) f.length() ];
			fr.read( ch );
			mlr.recordImport( new String( ch ) );
			fr.close();
			return mlr;
        }
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailinglistWrite_Impl(net.welvora.mta.storage.MailingListRecord)
	 */
	protected final void mailinglistWrite_Impl( MailingListRecord mlr ) throws IOException
	{
		// Same write-then-rename sequence as the other record writers; the name is not checked
		// here.
		synchronized( lckMailingList )
		{
			// Write to Filewriter. Java 1.1 style...
			File flTmp = new File( this.strMailingListDir, "$$" + mlr.getName() );
			File flNew = new File( this.strMailingListDir, mlr.getName() );

			FileWriter fw = new FileWriter( flTmp );
			fw.write( mlr.recordExport() );
			fw.flush();
			fw.close();
			flNew.delete();

			flTmp.renameTo( flNew );
        }

    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailMove_Impl(net.welvora.mta.storage.MailHeaderRecord, net.welvora.mta.storage.MailHeaderRecord)
	 */
	protected final void mailMove_Impl( MailHeaderRecord mhrOld, MailHeaderRecord mhrNew ) throws Throwable
	{
		// The source folder comes from the old header and the target from the new one, so changing
		// the external flag or the first recipient moves the file.
		String strSourceDir = null;

		if ( mhrOld.getExternalMail() ) strSourceDir = this.strOutMailDir;
		else strSourceDir = this.getStorageDir( mhrOld.getEnvelopeTo_Redirected()[ 0 ] );

		String strTargetDir = null;

		if ( mhrNew.getExternalMail() ) strTargetDir = this.strOutMailDir;
		else strTargetDir = this.getStorageDir( mhrNew.getEnvelopeTo_Redirected()[ 0 ] );

		// Directory and UID are identical, we can use optimized write
		if ( strSourceDir.equals( strTargetDir ) && mhrOld.getUID().equals( mhrNew.getUID() ) )
		{
			// Same file on both sides: the header is rewritten in place, padded to its old length,
			// and the body is not copied.
			this.mailWriteHeader_Impl( mhrNew );
			return;
		}

		// Copying under lckMail keeps header rewrites from touching either file mid-copy.
		synchronized ( lckMail )
		{
			File flSource = new File( strSourceDir + mhrOld.getUID() + MAIL_EXT );
			File flTarget = new File( strTargetDir + mhrNew.getUID() + MAIL_EXT );

			LineReader lrSource = new LineReader( new FileInputStream( flSource ) );
			LineWriter lwTarget = new LineWriter( new FileOutputStream( flTarget ) );

			String strBuffer = null;

			// The old header line is dropped and replaced by the new export. The filler reserves
			// room for later in-place rewrites, as in the other header writers.
			lrSource.readln();
			// The new header gets fresh filler regardless of the old header's length, and the rest
			// of the file is copied line by line.
			lwTarget.println( mhrNew.recordExport() + FILLER );

			while ( (strBuffer = lrSource.readln()) != null ) lwTarget.println( strBuffer );

			Helper.close( lrSource );
			Helper.close( lwTarget );

			// The source is removed only after both streams are closed. The target is not added to
			// the rollback list.
			flSource.delete();

		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailProcessQueueAdd_Impl(net.welvora.mta.storage.MailQueueRecord)
	 */
	protected final void mailProcessQueueAdd_Impl( MailQueueRecord mqr ) throws Throwable
	{
		// Queue file layout, one value per line: queue UID, virus scan flag, temp UID, write time
		// in ms, header count, then that many exported headers.
		Configuration.logContext.write( "D Adding " + mqr.toString() + " to Queue" );

		// The file is not listed for rollback; a failure deletes it in the catch block instead.
		File f = new File( this.strTempMailDir, mqr.strUID_Queue + QUEUE_EXT );
		LineWriter lw = null;

		try
		{
			synchronized( lckProcessQueue )
			{
				lw = new LineWriter( new FileOutputStream( f ) );

				// mailProcessQueueNext_Impl reads these lines back in this order, so both must
				// change together.
				lw.println( mqr.strUID_Queue );
				lw.println( String.valueOf( mqr.blnAVScan ) );
				lw.println( mqr.strUID_Temp );
				lw.println( String.valueOf( TimeFactory.getTime() ) );
				lw.println( String.valueOf( mqr.vecMHR.size() ) );

				MailHeaderRecord mhr = null;
				for ( int i = 0; i < mqr.vecMHR.size(); i++ )
				{
					mhr = (MailHeaderRecord) mqr.vecMHR.elementAt( i );
					lw.println( mhr.recordExport() );
				}

				lw.flush();
				Helper.close( lw );
			}
			Configuration.logContext.write( "D " + mqr.toString() + " added" );
		}
		catch ( Throwable t )
		{
			// A half-written queue file is removed so a later scan cannot read a truncated entry.
			Helper.close( lw );
			f.delete();
			throw t;
		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailProcessQueueNext_Impl(int)
	 */
	protected final Vector mailProcessQueueNext_Impl(int intUpbMails) throws Throwable
	{
		// Each queue file read is renamed to the lock suffix at once, so no later scan returns it
		// again; mailProcessQueueRemove_Impl expects that locked name.
		File f = new File( this.strTempMailDir );
		String[] strFiles = f.list();

		String strFile = null;
		LineReader lr = null;

		Vector vecMQR = new Vector( intUpbMails );
		MailQueueRecord mqr = null;

		int intUpb = 0;
		MailHeaderRecord mhr = null;
		File flQueue  = null;
		File flLocked = null;
		String strLockFile = null;

		Configuration.logContext.write( "D Retrieving next mail from queue" );

		for ( int i = 0; i < strFiles.length; i++ )
		{
			// The name is upper-cased before the suffix test and used in that form for the paths
			// below.
			strFile = strFiles[ i ].toUpperCase();
			if ( !strFile.endsWith( QUEUE_EXT ) ) continue;

			try
			{
				flQueue = new File( this.strTempMailDir, strFile );

				synchronized( lckProcessQueue )
				{
					// Reads the layout written by mailProcessQueueAdd_Impl; a header count above
					// the lines present makes readln return null, which is passed to recordImport.
					lr = new LineReader( new FileInputStream( flQueue ) );
					mqr = new MailQueueRecord();

					mqr.strUID_Queue    = lr.readln();
					mqr.blnAVScan       = Boolean.valueOf( lr.readln() );
					mqr.strUID_Temp     = lr.readln();
					// Skip the time the queue entry was written
					lr.readln();
					// parseInt throws on a damaged count; the catch closes the reader and passes
					// the error up, ending the whole scan.
					intUpb              = Integer.parseInt( lr.readln() );

					for ( int j = 0; j < intUpb; j++ )
					{
						mhr = new MailHeaderRecord();
						mhr.recordImport( lr.readln() );
						mqr.vecMHR.addElement( mhr );
					}
					Helper.close( lr );
					vecMQR.addElement( mqr );
					Configuration.logContext.write( "D Retrieved " + mqr.toString() );
				}

				// "ABC.QUE" becomes "ABC" + ".QUL" = "ABC.QUL".
				strLockFile = strFile.substring( 0, strFile.length() - QUEUE_EXT.length() ) + QUEUE_LOCK_EXT;
				flLocked = new File( this.strTempMailDir, strLockFile );
				flQueue.renameTo( flLocked );

				// A failed rename is only logged; the entry is already in the result, so it can be
				// returned again on the next call.
				if ( flLocked.exists() && ( !flQueue.exists() ) )
				{
					Configuration.logContext.write( "D Queuefile successfully locked" );
				}
				else Configuration.logContext.write( "? Queuefile not locked" );

            }
			catch ( Throwable t )
			{
				Helper.close( lr );
				throw t;
			}

			// The scan stops once the result holds more than intUpbMails entries.
			if ( vecMQR.size() > intUpbMails ) break;
        }

		if ( vecMQR.size() == 0 ) Configuration.logContext.write( "D Nothing to do, queue empty" );

		return vecMQR;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailProcessQueueRemove_Impl(net.welvora.mta.storage.MailQueueRecord)
	 */
	protected final void mailProcessQueueRemove_Impl(MailQueueRecord mqr) throws Throwable
	{
		// Expects the entry to have been locked by mailProcessQueueNext_Impl, so it looks for the
		// lock suffix.
		Configuration.logContext.write( "D Removing " + mqr.toString() + " from queue" );

		File   flNew   = null;
		String strMove = null;

		// Built from strUID_Queue as read from the file, which need not match the upper-cased file
		// name used when locking.
		File flQueue  = new File( this.strTempMailDir, mqr.strUID_Queue + QUEUE_LOCK_EXT );

		// Backup
	
		strMove = this.getMailBackupDir();
		// With backup on, the locked file is moved into today's backup folder under the queue
		// suffix; otherwise it is deleted.
		if ( strMove != null )
		{
			flNew  = new File( strMove, mqr.strUID_Queue + QUEUE_EXT );
			flQueue.renameTo( flNew );
			Configuration.logContext.write( "D " + flQueue.getName() + " moved to " + flNew.getPath() );
		}

		else
		{
			flQueue.delete();
			Configuration.logContext.write( "D " + flQueue.getName() + " removed from queue" );
		}

		// The temp mail is moved or deleted by the same backup rule, so a backup day folder holds
		// both files for each entry.
		this.tempDelete_Impl( mqr.strUID_Temp );

	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailReadBody_Impl(net.welvora.mta.storage.MailHeaderRecord)
	 */
	protected final LineReader mailReadBody_Impl( MailHeaderRecord mhr ) throws Throwable
	{
		// Returns a reader placed after the header line; the caller owns it and must close it.
		String strStorageDir = null;

		if ( mhr.getExternalMail() ) strStorageDir = this.strOutMailDir;

		else strStorageDir = this.getStorageDir( mhr.getEnvelopeTo_Redirected()[ 0 ] );

		File flMail = new File( strStorageDir + mhr.getUID() + MAIL_EXT );

		if ( !flMail.exists() )
		{
			Configuration.logContext.write( "? Mail " + mhr.getUID() + MAIL_EXT + " / " + mhr.toString() + " not found !" );
			throw new StorageException();
		}

		// The file is opened outside lckMail, so a header rewrite can run while the body is read;
		// the rewrite keeps the first line's length, so the body is unaffected.
		LineReader lr = new LineReader( new FileInputStream( flMail ) );
		// The first line is always the header, so skipping one line gives the body.
		lr.readln();
		return lr;
    }

	/**
	 * read a whole mail from its storage directory and transmit it to a POP3OutputWriter
	 */

	protected final void mailReadBody_Impl( MailHeaderRecord mhr, POP3OutputWriter out ) throws Throwable
	{
		// The reader is closed in finally, even when the writer stops early.
		LineReader lr = this.mailReadBody_Impl( mhr );

		try
		{
			String strData = null;
			boolean blnHadDot = false;

			while ( ( strData = lr.readln() ) != null )
			{
				out.println( strData );
				// A line holding only "." is remembered so the terminator is not sent twice.
				if ( strData.equals( "." ) ) blnHadDot = true;
				if ( out.isFinished() ) break;
			}
			// A stored body without its own "." line gets one added, so the POP3 reply always ends
			// with the terminator.
			if ( !blnHadDot ) out.println( "." );

		}
		finally
		{
			lr.close();
		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailReadHeader_Impl(java.lang.String)
	 */
	protected final MailHeaderRecord mailReadHeader_Impl( String strUID ) throws Throwable
	{
		// Looks only in the mail root, not in user or outbound folders; mails placed through
		// getStorageDir are not found by this lookup.
		if ( strUID.length() == 0 ) return null;
		if ( !isPlainName( strUID + MAIL_EXT ) ) return null;

		// The ".ML" suffix is included in the isPlainName check above, so a UID with a separator
		// cannot leave the mail root.
		File flMail = new File( this.strUserMailDir, strUID + MAIL_EXT );
		if ( !flMail.exists() ) return null;

		synchronized( lckMail )
		{
			return this.mailReadHeader_Internal( flMail.getPath() );
		}
	}

	private final MailHeaderRecord mailReadHeader_Internal( String strFile ) throws IOException
	{
		// Returns null for an empty path or an empty file, which can be a mail still being
		// created.
		if ( strFile.length() == 0 ) return null;

		File fl = new File( strFile );
		// File.length is 0 for a missing file too, so a missing mail also gives null.
		if ( fl.length() == 0 ) return null;

		LineReader lr = new LineReader( new FileInputStream( fl ) );
		MailHeaderRecord mhr = new MailHeaderRecord();

		try
		{
			mhr.recordImport( lr.readln() );
			lr.close();

        }
		catch ( Throwable t )
		{
			lr.close();

			// A header that recordImport rejects makes the file be renamed to "<name>.damaged" and
			// null returned; the ".damaged" name no longer ends with MAIL_EXT, so listing code
			// skips it afterwards.
			Configuration.logContext.write( "? Renamed corrupted mail " + strFile + " (" + t.getMessage() + ")" );

			File flFrom = new File( strFile );
			File flTo = new File( strFile + ".damaged" );
			flFrom.renameTo( flTo );

			return null;
        }

		return mhr;
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailWriteFromString_Impl(net.welvora.mta.storage.MailHeaderRecord, java.lang.String)
	 */
	protected final void mailWriteFromString_Impl( MailHeaderRecord mhr, String strMail ) throws Throwable
	{
		// An empty UID would give a file named only ".ML", so it is refused.
		if ( mhr.getUID().length() == 0 )
		{
			Configuration.logContext.write( "? Empty UID" );
			throw new StorageException();
		}

		String strTargetDir = null;

		if ( mhr.getExternalMail() ) strTargetDir = this.strOutMailDir;
		else strTargetDir = this.getStorageDir( mhr.getEnvelopeTo_Redirected()[ 0 ] );

		File flMail = new File( strTargetDir, mhr.getUID() + MAIL_EXT );

		RandomAccessFile raf = null;
		LineReader lr = null;

		try
		{
			// Size is counted in characters of the string; writeBytes stores one byte per
			// character, so this matches the bytes written.
			mhr.setMailSize( strMail.length() );
			// Writes or rewrites the header first; the returned length, line end included, is
			// where the body starts.
			int intHeaderLength = this.mailWriteHeader_Impl( mhr );

			raf = new RandomAccessFile( flMail, "rw" );
			// The body overwrites the file from that offset but does not shorten it, so a shorter
			// body leaves old bytes after it.
			raf.seek( intHeaderLength );

			raf.writeBytes( strMail );
		}
		finally
		{
			Helper.close( lr );
			Helper.close( raf );
		}
	}

	/**
	 * Writes a new mail to it's storage directory and UID filename
	 * Always append header. As long as the header stays the same size
	 *   everything goes ok. But changing the size will destroy the message.
	 */

	protected final void mailWriteFromTemp_Impl( MailFilterChain mfc, MailHeaderRecord mhr, String strUID_Temp ) throws Throwable
	{
		// Steps: filter chain analysis, then the file is written with a padded header, then the
		// header is rewritten with the final size.
		if ( mhr.getUID().length() == 0 )
		{
			Configuration.logContext.write( "? Empty UID" );
			throw new StorageException();
		}

		// Built by string concatenation; strTempMailDir ends with a separator, so this is the same
		// path tempWrite_Impl uses.
		File flTemp = new File( this.strTempMailDir + strUID_Temp + TEMP_EXT );
		if ( !flTemp.exists() )
		{
			Configuration.logContext.write( "? Cannot find temporary file " + strUID_Temp + TEMP_EXT );
			throw new StorageException();
		}

		LineReader lrTemp = null;

		// First of all, run all mailfilters through temporary mail
		// If the chain decides to delete the mail, nothing is written

		if ( mfc != null )
		{
			// First pass only lets the chain see the mail; canAbort ends the scan once the chain
			// has decided.
			try
			{
				lrTemp = new LineReader( new FileInputStream( flTemp ) );

				String strBuffer = null;

				while ( ( strBuffer = lrTemp.readln() ) != null )
				{
					mfc.analyze( strBuffer );
					if ( mfc.canAbort() ) break;
				}

			}
			finally
			{
				Helper.close( lrTemp );
			}
			// A deleted mail writes nothing, so no file is created and nothing is added to the
			// rollback list.
			if ( mfc.canDelete() ) return;
		}

		// Rewrite

		String strTargetDir = null;

		if ( mhr.getExternalMail() ) strTargetDir = this.strOutMailDir;
		else strTargetDir = this.getStorageDir( mhr.getEnvelopeTo_Redirected()[ 0 ] );

		// The header written here lacks the final size; the last step replaces it in place.
		String strHeader = mhr.recordExport();
		File   flMail = new File( strTargetDir, mhr.getUID() + MAIL_EXT );
		// Listed for rollback before writing, so a failure part-way leaves a file that rollback
		// deletes.
		if ( !vecFilesWritten.contains(flMail.getPath() ) ) vecFilesWritten.addElement( flMail.getPath() );

		// FILLER gives 200 spare characters, so later header rewrites with longer values still fit
		// in the first line without moving the body.
		strHeader += FILLER;
		strHeader += "\r\n";
		LineWriter lwMail = null;

		// Append mail
		try
		{
			lrTemp = new LineReader( new FileInputStream( flTemp ) );
			lwMail = new LineWriter( new FileOutputStream( flMail ) );
			lwMail.write( strHeader );
			lwMail.flush();

			String strBuffer = null;
			
			while ( (strBuffer = lrTemp.readln()) != null )
			{
				// process may rewrite a line or return null to drop it; only non-null lines are
				// written.
				if ( mfc != null ) strBuffer = mfc.process( strBuffer );
				if ( strBuffer != null ) lwMail.println( strBuffer );
			}
			lwMail.flush();

		}
		finally
		{
			Helper.close( lrTemp );
			Helper.close( lwMail );
		}

		// Get mail length and overwrite header
		mhr.setMailSize( flMail.length() - strHeader.length() );
		// The size is the file length minus the padded header length, which counts only the body
		// bytes written after it. The rewrite keeps the first line's length, so the body stays in
		// place.
		mailWriteHeader_Impl( mhr );
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#mailWriteHeader_Impl(net.welvora.mta.storage.MailHeaderRecord)
	 */
	protected final int mailWriteHeader_Impl( MailHeaderRecord mhr ) throws Throwable
	{
		// The folder is chosen as in the other mail writers: outbound for external mail, otherwise
		// the first redirected recipient's folder.
		String strTargetDir = null;

		if ( mhr.getExternalMail() ) strTargetDir = this.strOutMailDir;
		else strTargetDir = this.getStorageDir( mhr.getEnvelopeTo_Redirected()[ 0 ] );

		synchronized ( lckMail )
		{
			File   flMail = new File( strTargetDir + mhr.getUID() + MAIL_EXT );
			// Only a file this write creates is listed for rollback; a header rewritten in an
			// existing mail file stays, so a rollback never deletes a mail that was already stored.
			if ( !flMail.exists() && !vecFilesWritten.contains( flMail.getPath() ) ) vecFilesWritten.addElement( flMail.getPath() );

			// A new file gets the export plus 200 filler spaces; an existing file keeps its first
			// line's length so the body offset does not change.
			String strHeader = mhr.recordExport();

			// exists is checked twice, and the rollback entry above only covers the new-file case.
			if ( !flMail.exists() ) strHeader += FILLER;
			else
			{
				// Determine header length of nearly finished mail

				LineReader lr = new LineReader( new FileInputStream( flMail ) );
				// The existing first line's length is the space available for the new header.
				int intLen = lr.readLine().length();
				Helper.close( lr );
				// lset pads the new export with spaces to that length; a 300-character line and a
				// 120-character export give 180 trailing spaces.
				strHeader = HelperFormat.lset( strHeader, intLen, ' ' );
			}
			strHeader += "\r\n";

			RandomAccessFile raf = null;

			try
			{
				raf = new RandomAccessFile( flMail, "rw" );

				raf.seek( 0 );
				raf.writeBytes( strHeader );
			}
			finally
			{
				Helper.close( raf );
			}
			// Returns the header length written, "\r\n" included, which mailWriteFromString_Impl
			// uses as the body offset.
			return strHeader.length();
		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#quotaCleanup_Impl()
	 */
	protected final void quotaCleanup_Impl() throws Throwable
	{
		// Marks mails older than the user's day limit as deleted; files are removed later by
		// cleanup_Impl.
		Configuration.logContext.write( "# Quota cleanup starts" );
		long lngTimeCurrent = TimeFactory.getTime();
		int  intMailsCleaned = 0;

		Vector vecDomains = this.domainReadAll_Impl();
		DomainRecord domRec = null;
		String strDomain = "";

		for ( int recD = 0; recD < vecDomains.size(); recD++ )
		{
			strDomain = (String) vecDomains.elementAt( recD );
			domRec = this.domainRead( strDomain );
			// A domain day limit of 0 skips the whole domain, even users with individual limits.
			if ( domRec.getQuota_Days() == 0 ) continue;

			// Days to milliseconds: 30 days gives 30 * 86,400,000 = 2,592,000,000 ms; the long
			// cast keeps this from overflowing int.
			long lngDomQuota_Days_ms = (long) domRec.getQuota_Days() * 24 * 60 * 60 * 1000;

			Vector vecUsers = this.userReadAllByDomain_Impl( strDomain );
			UserRecord usrRec = null;
			String strUser = "";

			for ( int recU = 0; recU < vecUsers.size(); recU++ )
			{
				strUser = (String) vecUsers.elementAt( recU );
				usrRec = this.userRead( strUser );
				if ( usrRec == null ) continue;
				// QUOTA_NONE users are skipped; QUOTA_INDIVIDUAL users use their own day limit,
				// others inherit the domain's.
				if ( usrRec.getQuota_Usage() == UserRecord.QUOTA_NONE ) continue;

				long lngQuota_Days_ms = lngDomQuota_Days_ms;
				// An individual limit of 0 disables the time rule for that user through the check
				// below.
				if ( usrRec.getQuota_Usage() == UserRecord.QUOTA_INDIVIDUAL ) lngQuota_Days_ms = (long) usrRec.getQuota_Days() * 24 * 60 * 60 * 1000;
				if ( lngQuota_Days_ms == 0 ) continue;

				Vector vecMails = this.mailGetHeadersForUser( strUser );
				MailHeaderRecord mhr = null;
				// Mails received before this instant are older than the limit.
				long lngTimeLimit = lngTimeCurrent - lngQuota_Days_ms;
				Configuration.logContext.write( "D Quota (time) cleanup for user " + strUser + " " + vecMails.size() + " Mails" );

                   	
				for ( int recM = 0; recM < vecMails.size(); recM++ )
				{
					mhr = (MailHeaderRecord) vecMails.elementAt( recM );
					// mailGetHeadersForUser already leaves deleted mails out; the check is kept
					// per mail before marking.
					if ( !mhr.getMailDeleted() ) if ( mhr.getTimeReceived() < lngTimeLimit )
					{
						mhr.setMailDeleted( true );
						this.mailWriteHeader_Impl( mhr );
						Configuration.logContext.write( "D Quota (time) deleted message " + mhr.toString() );
						++intMailsCleaned;
					}
                }

            }
		}
		Configuration.logContext.write( "# Quota cleanup finished (" + intMailsCleaned + " deleted)" );
    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#quotaExceeded_Impl(java.lang.String)
	 */
	protected final boolean quotaExceeded_Impl( String strUser ) throws Throwable
	{
		// Missing domain or user and QUOTA_NONE all report "not exceeded", so delivery is not
		// blocked for them.
		String strDomain = HelperExtract.splitUserName_getDomain( strUser );
		DomainRecord domRec = this.domainRead( strDomain );
		if ( domRec == null ) return false;

		UserRecord usrRec   = this.userRead( strUser );
		if ( usrRec == null ) return false;
		if ( usrRec.getQuota_Usage() == UserRecord.QUOTA_NONE ) return false;

		// Domain limits apply unless the user has QUOTA_INDIVIDUAL; a limit of 0 turns that limit
		// off.
		int intQuota_Mails = domRec.getQuota_Mails();
		int intQuota_MB    = domRec.getQuota_MB();
		if ( usrRec.getQuota_Usage() == UserRecord.QUOTA_INDIVIDUAL )
		{
			intQuota_Mails = usrRec.getQuota_Mails();
			intQuota_MB    = usrRec.getQuota_MB();
		}
		// Both limits off means no check, and no mail headers are read.
		if ( intQuota_Mails == 0 && intQuota_MB == 0 ) return false;

		Vector vecMails = this.mailGetHeadersForUser( strUser );
		MailHeaderRecord mhr = null;
		// Counts start from values kept by MPA_ServerInstance and then add every stored,
		// non-deleted mail of the user.
		long lngMailsSize = MPA_ServerInstance.getMailSizeForUser( strUser );
		int  intMailsTotal = MPA_ServerInstance.getMailCountForUser( strUser );

                   	
		for ( int recM = 0; recM < vecMails.size(); recM++ )
		{
			mhr = (MailHeaderRecord) vecMails.elementAt( recM );
			if ( !mhr.getMailDeleted() )
			{
				lngMailsSize += mhr.getMailSize();
				++intMailsTotal;
			}
		}

		if ( ( intQuota_Mails > 0 ) && ( intMailsTotal > intQuota_Mails ) )
		{
			Configuration.logContext.write( "! Quota (amount) exceeded for " + strUser );
			return true;
		}

		// MB to bytes: a 10 MB limit is 10 * 1024 * 1024 = 10,485,760 bytes; the quota is exceeded
		// only when the total is strictly greater.
		if ( ( intQuota_MB > 0 ) && ( lngMailsSize > ( (long) intQuota_MB * 1024 * 1024 ) ) )
		{
			Configuration.logContext.write( "! Quota (size) exceeded for " + strUser );
			return true;
		}
		return false;
	}

	private String readTruename( String strDir )
	{
		// Returns the full name stored by buildShortname, or null if the file is missing,
		// unreadable or empty.
		File flTmp = new File( strDir, TRUENAME );
		if ( !flTmp.exists() ) return null;
		BufferedReader br = null;

		try
		{
			br = new BufferedReader( new FileReader( flTmp ) );

			// Only the first line counts; buildShortname writes the name as a single line.
			return br.readLine();
		}
		catch( FileNotFoundException ex1 )
		{
			return null;
		}
		catch( IOException ex2 )
		{
			return null;
		}
		finally
		{
			Helper.close( br );
		}
	}

	/**
	 * Deletes every file created since the last commit.
	 */
	protected final void rollback_Impl() throws Throwable
	{
		// The list is null after dispose, making rollback a no-op then.
		if ( this.vecFilesWritten == null ) return;

          	
		// Files are deleted and the list cleared under the list's own lock, so a commit from
		// another thread waits until rollback ends.
		synchronized ( this.vecFilesWritten )
		{
			File f = null;
			for ( int i = 0; i < this.vecFilesWritten.size(); i++ )
			{
				f = new File( (String) this.vecFilesWritten.elementAt( i ) );
				Configuration.logContext.write( "D Rollback file " + f.toString() );
				f.delete();
            }

			this.vecFilesWritten.removeAllElements();
        }
    }

	protected final void tempDelete_Impl( String strUID ) throws Throwable
	{
		File flNew = null;
		// Backup follows getMailBackupDir: moved into today's folder when backup is on, deleted
		// otherwise.
		File flOld = new File( this.strTempMailDir, strUID + TEMP_EXT );
		String strMove = this.getMailBackupDir();

		// Null means no backup folder is configured.
		if ( strMove == null )
		{
			flOld.delete();
			Configuration.logContext.write( "D " + flOld.getName() + " removed from queue" );
		}

		else
		{
			flNew = new File( strMove, strUID + TEMP_EXT );
			flOld.renameTo( flNew );
			Configuration.logContext.write( "D " + flOld.getName() + " moved to " + flNew.getPath() );
		}
	}

	protected final LineReader tempRead_Impl( String strUID ) throws Throwable
	{
		// Missing temp files raise StorageException rather than FileNotFoundException, matching
		// mailWriteFromTemp_Impl.
		File flTemp = new File( this.strTempMailDir, strUID + TEMP_EXT );
		if ( !flTemp.exists() )
		{
			Configuration.logContext.write( "? Cannot find temporary file " + strUID + TEMP_EXT );
			throw new StorageException();
		}
		// The caller owns and must close the reader.
		return new LineReader( new FileInputStream( flTemp ) );
	}

	protected final LineWriter tempWrite_Impl( String strUID ) throws Throwable
	{
		// Each temp file is listed for rollback once, so an aborted transaction removes it; the
		// returned writer belongs to the caller.
		File f = new File( this.strTempMailDir, strUID + TEMP_EXT );
		if ( !vecFilesWritten.contains( f.getPath() ) ) vecFilesWritten.addElement( f.getPath() );
		return new LineWriter( new FileOutputStream( f ) );
	}

	protected final void tempWrite_Impl( String strUID, LineReader in ) throws Throwable
	{
		LineWriter lw = null;

		try
		{
			// Copies every line from in until readln returns null; in is not closed here.
			lw = this.tempWrite_Impl( strUID );
			String strData = null;
			while ( ( strData = in.readln() ) != null ) lw.println( strData );

			lw.flush();
		}
		finally
		{
			Helper.close( lw );
		}
	}

	public final String toString()
	{
		return "Local file storage";
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#userDelete_Impl(java.lang.String)
	 */
	protected final void userDelete_Impl( String strUser ) throws Throwable
	{
		// Steps: user record, mail folder and its files, then the user's name in every other
		// user's copy list.
		if ( !isPlainName( strUser ) ) throw new IOException( "Invalid user name" );

		// Delete the user record and the user's mail directory

		(new File( this.strUserDir, strUser )).delete();

		// getStorageDir creates the folder if missing, then the loop empties it, $truename
		// included, so the folder can be removed.
		String strMailPath = this.getStorageDir( strUser );
		String[] strFiles = (new File( strMailPath )).list();
		for ( int i = 0; i < strFiles.length; i++ ) (new File( strMailPath, strFiles[ i ] )).delete();
		(new File( strMailPath.substring( 0, strMailPath.length() - 1 ) )).delete();

		// remove the user from the copy lists of all other users
		strFiles = (new File( this.strUserDir )).list();

		// Every user file is read back; each copy list holding the deleted name, compared ignoring
		// case, is rewritten without it.
		UserRecord usr = null;
		
		for ( int i = 0; i < strFiles.length; i++ )
		{
			usr = this.userRead_Impl( strFiles[ i ] );

			String[] strCopy = usr.getCopy();
			int intDeleted = 0;

			// Matches are nulled in place and counted, so the array can be compacted in one
			// further pass.
			for ( int u = 0; u < strCopy.length; u++ ) if ( strCopy[ u ].equalsIgnoreCase( strUser ) )
			{
				strCopy[ u ] = null;
				++intDeleted;
			}

			if ( intDeleted == 0 ) continue;

			// Example: ["a@x", "b@y", "c@z"] with "b@y" removed gives intDeleted 1 and a new array
			// ["a@x", "c@z"] of length 2.
			String[] strNewCopy = new String[ strCopy.length - intDeleted ];
			int intCnt = 0;
			for ( int u = 0; u < strCopy.length; u++ ) if ( strCopy[ u ] != null ) strNewCopy[ intCnt++ ] = strCopy[ u ];
			usr.setCopy( strNewCopy );
			this.userWrite_Impl( usr );
		}
	}

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#userReadAllByDomain_Impl(java.lang.String)
	 */
	protected final Vector userReadAllByDomain_Impl( String strDomain )
	{

		// User files are named "user@domain", so the suffix "@domain" selects a domain's users;
		// the compare is case-sensitive.
		Vector v = new Vector();

		synchronized( lckUser )
		{
			// The '@' in the suffix keeps "example.org" from also matching users of
			// "myexample.org".
			String strTest = "@" + strDomain;
			File f = new File( this.strUserDir );
			String[] s = f.list();
			for ( int i = 0; i < s.length; i++ ) if ( s[ i ].endsWith( strTest ) ) v.addElement( s[ i ] );
        }

        Helper.sortVector( v );
        return v;
    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#userRead_Impl(java.lang.String)
	 */
	protected final UserRecord userRead_Impl( String strUser )
	throws IOException
	{
		// Null, empty and invalid names all give null, the same answer as a missing user.
		if ( strUser == null ) return null;
		if ( strUser.length() == 0 ) return null;
		if ( !isPlainName( strUser ) ) return null;

		synchronized( lckUser )
		{
			File f = new File( this.strUserDir, strUser );
			if ( !f.exists() ) return null;

			UserRecord usr = new UserRecord();

			// Read via FileReader. Java 1.1 style...
			FileReader fr = new FileReader( f );
			// Whole file read at once, as in domainRead_Impl; recordImport gets the complete text.
			char[] ch = new char[ (int) f.length() ];
			fr.read( ch );
			usr.recordImport( new String( ch ) );
			fr.close();
			return usr;
        }
    }

	/* (non-Javadoc)
	 * @see net.welvora.mta.storage.StorageManager#userWrite_Impl(net.welvora.mta.storage.UserRecord)
	 */
	protected final void userWrite_Impl( UserRecord usr )
	throws IOException
	{
		if ( !isPlainName( usr.getUserName() ) ) throw new IOException( "Invalid user name" );

		synchronized( lckUser )
		{
			// Write to Filewriter. Java 1.1 style...
			File flTmp = new File( this.strUserDir, "$$" + usr.getUserName() );
			// The "$$" copy is written fully before the old file is deleted and the copy renamed
			// into place.
			File flNew = new File( this.strUserDir, usr.getUserName() );

			FileWriter fw = new FileWriter( flTmp );
			fw.write( usr.recordExport() );
			fw.flush();
			fw.close();
			// Between delete and rename the user file is missing on disk; readers in this process
			// wait on lckUser and do not see that gap.
			flNew.delete();

			flTmp.renameTo( flNew );
        }
    }
}
