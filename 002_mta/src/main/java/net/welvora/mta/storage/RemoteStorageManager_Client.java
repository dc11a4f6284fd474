package net.welvora.mta.storage;

import de.norvania.util.HelperExtract;
import de.norvania.util.InitializationException;
import de.norvania.util.LockObject;
import de.norvania.util.LogContext;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.io.LineReader;
import net.welvora.mta.io.LineWriter;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.io.RemoteFile;
import net.welvora.mta.mailfilters.MailFilterChain;
import net.welvora.mta.util.Helper;

/**
 * Storage manager which forwards all requests to a remote storage server.
 * 
 * @see RemoteStorageManager_Const
 */
public class RemoteStorageManager_Client
    extends StorageManager
    implements RemoteStorageManager_Const
{
	/**
     * Own Socket object
     */
    private Socket sok = null;

    /**
     * Own ObjectOutputStream object
     * 
     * @see java.io.ObjectOutputStream
     */
    private ObjectOutputStream oos = null;

    /**
     * Own ObjectInputStream object
     * 
     * @see java.io.ObjectInputStream
     */
    private ObjectInputStream ois = null;

    /**
     * IP address of remote storage server
     */
    private String strRemote_IP = null;

    /**
     * Port of remote storage server
     */
    private int intRemote_Port = 0;

    /**
     * Username used during logon to remote storage server
     */
    private String strRemote_User = null;

    /**
     * Password used during logon to remote storage server
     */
    private String strRemote_Pass = null;

    /**
     * Internal version of remote server
     */
    private String strRemote_Version = null;

    /**
     * Thread used for ping mechanism
     * 
     * @see RemoteStorageManager_Client.NoopThread
     */
    private NoopThread thrdNoop = null;

    /**
     * Constructor for the class
     * 
     * @see #connectToServer
     * @see #dispose
     * @see #toString
     */
    public RemoteStorageManager_Client()
    {
        super();
    }

    /**
     * Returns a vector with accounting records.
     * 
     * @return Collection with accounting records. Every element is an object
     *         of type <CODE>AccountingRecord</CODE>.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.AccountingRecord
     */
    protected Vector accountingReadAll_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( ACCOUNTING_READ_ALL );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Returns a vector with accounting records for a given id.
     * 
     * @param strID  ID to search for
     * 
     * @return Collection with accounting records. Every element is an object
     *         of type <CODE>AccountingRecord</CODE>.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.AccountingRecord
     */
    protected Vector accountingRead_Impl( String strID )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( ACCOUNTING_READ );
            oos.writeUTF( strID );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Creates a new accounting record, not supported by this implementation.
     * 
     * @param strID  ID for new record
     * @param strUser  User name for new record
     * @param lngBytesReceived  Count of bytes received
     * @param lngBytesSent  Count of bytes sent
     * 
     * @see net.welvora.mta.storage.AccountingRecord
     */
    protected void accountingStore_Impl( String strID, String strUser,
                                         long lngBytesReceived,
                                         long lngBytesSent )
    {
        throw new StorageException();
    }

    /**
     * Forces a POP3 fetch on the remote storage server.
     * 
     * @throws Throwable Any exception which can occur
     */
    protected void adminForceFetchmail_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FORCE_FETCHMAIL );
            oos.flush();
            oos.reset();
        }
    }

    /**
     * Forces a <B>full restart</B> on the remote storage server.
     * 
     * @throws Throwable Any exception which can occur
     */
    protected void adminFullRestart_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( SERVER_FULLRESTART );
            oos.flush();
            oos.reset();
        }
    }

    /**
     * Forces a <B>warm restart</B> on the remote storage server.
     * 
     * @throws Throwable Any exception which can occur
     */
    protected void adminRestart_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( SERVER_RESTART );
            oos.flush();
            oos.reset();
        }
    }

    /**
     * Forces a <B>shutdown</B> on the remote storage server
     * 
     * @throws Throwable Any exception which can occur
     */
    protected void adminShutdown_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( SERVER_SHUTDOWN );
            oos.flush();
            oos.reset();
        }
    }

    /**
     * Requests a cleanup on the remote storage server.
     * 
     * @param blnStartupMode  Flag, indicates if started during startup.
     * @throws Throwable Any exception which can occur
     */
    protected void cleanup_Impl( boolean blnStartupMode )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( CLEANUP );
            oos.writeBoolean( blnStartupMode );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Commits a transaction on storage.
     *
     * @throws Throwable Any exception which can occur
     */
    protected void commit_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( COMMIT );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Connects to the remote storage server.<BR>
     * Initializes the object.
     * 
     * @param strIP  IP address of the remote storage server.
     * @param strUser  User name to use for logon
     * @param strPass  Password to use for logon
     * @return Result of logon
     * 
     * @see java.net.Socket
     * @see net.welvora.mta.storage.StorageManager
     */
    public int connectToServer( String strIP, String strUser, String strPass )
    {
    	int intResult = 0;
    	
        if ( sok != null )
        {
            dispose();
        }

        strRemote_User = "";
        strRemote_Pass = "";
        strRemote_Version = "";

        strRemote_IP = HelperExtract.splitIP_getHost( strIP );
        intRemote_Port = HelperExtract.splitIP_getPort( strIP,
                                                        411 );

        try
        {
            sok = new Socket( strRemote_IP,
                              intRemote_Port );
        }
        catch ( Throwable e )
        {
            System.out.println( "? Cannot open Socket IP=" 
                                + strRemote_IP + ", Port=" 
                                + intRemote_Port );
            throw new InitializationException();
        }

        try
        {
            oos = new ObjectOutputStream( sok.getOutputStream() );
            ois = new ObjectInputStream( sok.getInputStream() );
            intResult = LOGON_RESULT_OTHER_ERROR;
        }
        catch ( Throwable e )
        {
            System.out.println( "? Cannot create streams" );
            Helper.close( sok );
            throw new InitializationException();
        }

        try
        {
            oos.writeInt( USER_LOGON );
            oos.writeUTF( strUser );
            oos.writeUTF( strPass );
            oos.flush();
            intResult = ois.readInt();
            strRemote_Version = ois.readUTF();

            oos.reset();
        }
        catch ( Throwable t )
        {
            System.out.println( "? Error during logon " + t );
            Helper.close( sok );
            throw new InitializationException();
        }

        thrdNoop = new NoopThread( this,
                                   30 * 1000 ); /* Use 30 seconds */

        strRemote_User = strUser;
        strRemote_Pass = strPass;

        return intResult;
    }

    /**
     * Disposes the object. After a call to <CODE>dispose</CODE>, no other
     * function of this object can be used.
     */
    public void dispose()
    {
        if ( sok != null )
        {
            if ( thrdNoop != null )
            {
                thrdNoop.dispose();
                thrdNoop = null;
            }

            synchronized ( sok )
            {
                try
                {
                    oos.writeInt( USER_LOGOFF );
                    oos.flush();
                    oos.reset();
                }
                catch ( Throwable e )
                {
                    /* Ignored */
                }

                Helper.close( oos );
                Helper.close( ois );
                Helper.close( sok );
            }
            oos = null;
            ois = null;
            sok = null;
        }
        super.dispose();
    }

    /**
     * Deletes a record from domain table on remote storage server.
     * 
     * @param strDomain  Identifier to search for
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.DomainRecord
     */
    protected void domainDelete_Impl( String strDomain )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( DOMAIN_DELETE );
            oos.writeUTF( strDomain );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Reads a collection of all elements in domain table of remote storage
     * server.
     * 
     * @return Collection of all elements in table. Every element is an object
     *         of type <CODE>DomainRecord</CODE>.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.DomainRecord
     */
    protected Vector domainReadAll_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( DOMAIN_READ_ALL );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a single domain record.
     * 
     * @param strDomain domain name
     * @return Domain record read
     * @throws Throwable Any exception which can occur
     */
    protected DomainRecord domainRead_Impl( String strDomain )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( DOMAIN_READ );
            oos.writeUTF( strDomain );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (DomainRecord) o;
        }
    }

    /**
     * Renames a domain.
     * 
     * @param strOldDomain Old name
     * @param strNewDomain New name
     * @throws Throwable Any exception which can occur
     */
    protected void domainRename_Impl( String strOldDomain,
                                      String strNewDomain )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( DOMAIN_RENAME );
            oos.writeUTF( strOldDomain );
            oos.writeUTF( strNewDomain );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Inserts or updates a record in table with domain definitions on remote
     * storage server.<BR>
     * If the domain owning to given <CODE>DomainRecord</CODE> object exists,
     * it will be overwriten. If the domain to given <CODE>DomainRecord</CODE>
     * object doesn't exist, a new entry will be created in table.
     * 
     * @param dom  Object with definition of one domain
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.DomainRecord
     */
    protected void domainWrite_Impl( DomainRecord dom )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( DOMAIN_WRITE );
            oos.writeObject( dom );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Deletes a remote file
     *     
     * @param strFile Abolute name of the file
     * @throws Throwable Any exception which can occur
     */
    protected void fileDelete_Impl( String strFile )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILE_DELETE );
            oos.writeUTF( strFile );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Returns information about a file/directory
     *
     * @param strPath Absolute name of the file/directory
     * @return A RemoteFile object
     * @throws Throwable Any exception which can occur
     */
    protected RemoteFile fileGet_Impl( String strPath )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILE_GET );
            oos.writeUTF( strPath );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (RemoteFile) o;
        }
    }

    /**
     * Lists the contents of a directory
     * 
     * @param strPath Name of the directory
     * @return An array of RemoteFiles
     * @throws Throwable Any exception which can occur
     */
    protected RemoteFile[] fileList_Impl( String strPath )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILE_LIST );
            oos.writeUTF( strPath );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (RemoteFile[]) o;
        }
    }

    /**
     * Reads a remote file.
     * 
     * @param strFile Absolute name of the file
     * @param out OutputStream to read the file into
     * @throws Throwable Any exception which can occur
     */
    protected void fileLoad_Impl( String strFile, OutputStream out )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILE_LOAD );
            oos.writeUTF( strFile );
            oos.flush();

            byte[] bytBuffer = new byte[1024];
            int intRead = 0;

            InflaterInputStream iis = new InflaterInputStream( ois );
            
            while ( (intRead = iis.read( bytBuffer )) != -1)
            {
                out.write( bytBuffer, 0, intRead );
            }
            out.flush();
            
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Sends a file.
     * 
     * @param strFile Absolute name of the file
     * @param in InputStream to send
     * @throws Throwable Any exception which can occur
     */
    protected void fileSave_Impl( String strFile, InputStream in )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILE_SAVE );
            oos.writeUTF( strFile );
            oos.flush();

            byte[] bytBuffer = new byte[1024];
            int intRead = 0;

            DeflaterOutputStream dos = new DeflaterOutputStream( oos );
                    
            while ( (intRead = in.read( bytBuffer )) != -1 )
            {
                dos.write( bytBuffer, 0, intRead );
            }
            
            dos.finish();
            
            oos.flush();
                    
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Deletes a record from filter table on remote storage server.
     * 
     * @param strName  Identifier to search to delete
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.FilterRecord
     */
    protected void filterDelete_Impl( String strName )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILTER_DELETE );
            oos.writeUTF( strName );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Reads a collection of all elements in filter table on remote storage
     * server.
     * 
     * @return Collection of all elements in table. Every element is an object
     *         of type <CODE>FilterRecord</CODE>.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.FilterRecord
     */
    protected Vector filterReadAll_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILTER_READ_ALL );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a filter record.
     * 
     * @param strName name of the filter
     * @return filter record read
     * @throws Throwable Any exception which can occur
     */
    protected FilterRecord filterRead_Impl( String strName )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILTER_READ );
            oos.writeUTF( strName );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (FilterRecord) o;
        }
    }

    /**
     * Inserts or updates a record in table with filter definitions on remote
     * storage server.<BR>
     * If the filter owning to given <CODE>FilterRecord</CODE> object exists,
     * it will be overwriten. If the filter to given <CODE>FilterRecord</CODE>
     * object doesn't exist, a new entry will be created in table.
     * 
     * @param fr  {@link FilterRecord} with definition of one filter
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.FilterRecord
     */
    protected void filterWrite_Impl( FilterRecord fr )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( FILTER_WRITE );
            oos.writeObject( fr );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Deletes a single data record.
     * 
     * @param strApplName application name of the data record
     * @param strUserName user name of the data record
     * @param strKey key of the data record
     * @throws Throwable Any exception which can occur
     */
    protected void keyDataDelete_Impl( String strApplName,
                                        String strUserName, String strKey )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( KEYDATA_DELETE );
            oos.writeUTF( strApplName );
            oos.writeUTF( strUserName );
            oos.writeUTF( strKey );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Reads all data records of an application and user.
     * 
     * @param strApplName application name of the data records
     * @param strUserName user name of the data records
     * @return collection with the data records read
     * @throws Throwable Any exception which can occur
     */
    protected Vector keyDataReadAll_Impl( String strApplName, String strUserName )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( KEYDATA_READ_ALL );
            oos.writeUTF( strApplName );
            oos.writeUTF( strUserName );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a single data record.
     * 
     * @param strApplName application name of the data record
     * @param strUserName user name of the data record
     * @param strKey key of the data record
     * @return data record read
     * @throws Throwable Any exception which can occur
     */
    protected String keyDataRead_Impl( String strApplName,
                                       String strUserName, String strKey )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( KEYDATA_READ );
            oos.writeUTF( strApplName );
            oos.writeUTF( strUserName );
            oos.writeUTF( strKey );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (String) o;
        }
    }

    /**
     * Writes a single data record.
     * 
     * @param strApplName application name of the data record
     * @param strUserName user name of the data record
     * @param strKey key of the data record
     * @param strData data string of the data record
     * @throws Throwable Any exception which can occur
     */
    protected void keyDataWrite_Impl( 
                    String strApplName, String strUserName,
                    String strKey, String strData )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( KEYDATA_WRITE );
            oos.writeUTF( strApplName );
            oos.writeUTF( strUserName );
            oos.writeUTF( strKey );
            oos.writeUTF( strData );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Check of licence data.
     * 
     * @return Check string
     * @throws Throwable Any exception which can occur
     */
    protected String licenceCheck_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( LICENCESTATUS_GET );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (String) o;
        }
    }

    /**
     * Reads log file.
     * 
     * @return log file split into lines 
     * @throws Throwable Any exception which can occur
     */
    protected String[] logGet_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( LOGGING_POLL );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (String[]) o;
        }
    }

    /**
     * Reads all mail header records.
     * 
     * @return Collection of all mail header records. Every element is an object
     *         of type <CODE>MailHeaderRecord</CODE>.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.MailHeaderRecord
     */
    protected Vector mailGetAllHeaders_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_GET_ALL_HEADERS );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a collection with all mail header records for a domain.
     * 
     * @param strDomain  Domain name to search for
     * @return Collection of all mail header records for the given domain.
     * Every element is an object of type {@link MailHeaderRecord}.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.MailHeaderRecord
     */
    protected Vector mailGetHeadersForDomain_Impl( String strDomain )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_GET_HEADERS_FOR_DOMAIN );
            oos.writeUTF( strDomain );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a collection with all mail header records for a user.
     * 
     * @param strUserName  Name of the user to search for
     * @return Collection of all mail header records for the given user.
     * Every element is an object of type {@link MailHeaderRecord}.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.MailHeaderRecord
     */
    protected Vector mailGetHeadersForUser_Impl( String strUserName )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_GET_HEADERS_FOR_USER );
            oos.writeUTF( strUserName );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a collection with mail header records which should be sent
     * to an external destination. Doesn't return more records than given in
     * parameter <CODE>intUpperLimit</CODE>.
     * 
     * @param intUpperLimit  Maximum count of mail header records to read
     * @param lngRetryDelay  Retry in milliseconds
     * @return Collection of mail header records which should be sent to an
     *         external destination.
     *         Every element is an object of type {@link MailHeaderRecord}.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.MailHeaderRecord
     */
    protected Vector mailGetHeadersToSend_Impl( int intUpperLimit, long lngRetryDelay )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_GET_HEADERS_TO_SEND );
            oos.writeInt( intUpperLimit );
            oos.writeLong( lngRetryDelay );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Deletes a single mailing list.
     * 
     * @param strName name of the mailing list
     * @throws Throwable Any exception which can occur
     */
    protected void mailinglistDelete_Impl( String strName )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAILINGLIST_DELETE );
            oos.writeUTF( strName );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Reads all mailing list records.
     * 
     * @return collection with all mailing list records
     * @throws Throwable Any exception which can occur
     */
    protected Vector mailinglistReadAll_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAILINGLIST_READ_ALL );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads a single mailing list.
     * 
     * @param strName name of the mailing list
     * @return mailing list with given name
     * @throws Throwable Any exception which can occur
     */
    protected MailingListRecord mailinglistRead_Impl( String strName )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAILINGLIST_READ );
            oos.writeUTF( strName );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (MailingListRecord) o;
        }
    }

    /**
     * Stores a mailing list.
     * 
     * @param mlr mailing list to store
     * @throws Throwable Any exception which can occur
     */
    protected void mailinglistWrite_Impl( MailingListRecord mlr )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAILINGLIST_WRITE );
            oos.writeObject( mlr );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Updates a mail header record.
     * 
     * @param mhrOld   the old mail header record
     * @param mhrNew   the new mail header record
     * @throws Throwable Any exception which can occur
     */
    protected void mailMove_Impl( MailHeaderRecord mhrOld,
                                  MailHeaderRecord mhrNew )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_MOVE );
            oos.writeObject( mhrOld );
            oos.writeObject( mhrNew );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Adds a new record to process queue.<BR>
     * Does nothing in this implementation.
     * 
     * @param mqr record to add
     * @throws Throwable Any exception which can occur
     */
    protected void mailProcessQueueAdd_Impl( MailQueueRecord mqr )
        throws Throwable
    {
        /* Do nothing */
    }

    /**
     * Reads next records in process queue.<BR>
     * Does nothing in this implementation.
     * 
     * @param intUpb limit of records to read
     * @return always <CODE>null</CODE>
     * @throws Throwable Any exception which can occur
     */
    protected Vector mailProcessQueueNext_Impl( int intUpb )
        throws Throwable
    {
        /* Do nothing */
        return null;
    }

    /**
     * Removes a record from process queue.<BR>
     * Does nothing in this implementation.
     * 
     * @param mqr record to remove
     * @throws Throwable Any exception which can occur
     */
    protected void mailProcessQueueRemove_Impl( MailQueueRecord mqr )
        throws Throwable
    {
        /* Do nothing */
    }

    /**
     * Returns a mail message to read.
     * Not supported on remote side.
     *
     * @param mhr   the mail header record
     * @return the mail message
     * @throws Throwable Any exception which can occur
     */
    protected LineReader mailReadBody_Impl( MailHeaderRecord mhr )
        throws Throwable
    {
        throw new StorageException();
    }

    /**
     * Reads the body data.
     *
     * @param mhr   the mail header record
     * @param out   data will be written on this writer
     * @throws Throwable Any exception which can occur
     */
    protected void mailReadBody_Impl( MailHeaderRecord mhr, POP3OutputWriter out )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_READ_BODY );
            oos.writeObject( mhr );
            oos.flush();

            String strBuffer = null;
            LineReader lr = new LineReader( ois );
            while ( (strBuffer = lr.readln()) != null )
            {
                out.println( strBuffer );
            }
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Reads a mail header record.
     *
     * @param strUID   the UID of the record
     * @return mail header record or null
     * @throws Throwable Any exception which can occur
     */
    protected MailHeaderRecord mailReadHeader_Impl( String strUID )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_READ_HEADER );
            oos.writeUTF( strUID );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (MailHeaderRecord) o;
        }
    }

    /**
     * Writes a mail message.
     *
     * @param mhr   the mail header record
     * @param strMessage  mail message as single string
     * @throws Throwable Any exception which can occur
     */
    protected void mailWriteFromString_Impl( MailHeaderRecord mhr,
                                             String strMessage )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_WRITE_FROM_STRING );
            oos.writeObject( mhr );
            oos.writeUTF( strMessage );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }
    
    /**
     * Writes a mail message.
     * Not supported on remote side.
     *
     * @param mfc  Filter chain (may be <CODE>null</CODE>) to start after
     *              writing the raw data
     * @param mhr   the mail header record
     * @param strUID   The UID of the temp file
     * @throws Throwable Any exception which can occur
     */
    protected void mailWriteFromTemp_Impl( MailFilterChain mfc,
                                         MailHeaderRecord mhr,
                                         String strUID )
        throws Throwable
    {
        throw new StorageException();
    }

    /**
     * Writes a mail header record.
     *
     * @param mhr   the mail header record
     * @return UID of this header record
     * @throws Throwable Any exception which can occur
     */
    protected int mailWriteHeader_Impl( MailHeaderRecord mhr )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( MAIL_WRITE_HEADER );
            oos.writeObject( mhr );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return ((Integer) o).intValue();
        }
    }

    /**
     * Removes mails from server with quota exceeded.
     * 
     * @throws Throwable Any exception which can occur
     */
    protected void quotaCleanup_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( QUOTA_CLEANUP );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Checks if quota exceeded for a user.
     * 
     * @param strUser user name to check
     * @return Returns <CODE>true</CODE> if quota is exceeded otherwise <CODE>false</CODE>
     * @throws Throwable Any exception which can occur
     */
    protected boolean quotaExceeded_Impl( String strUser )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( QUOTA_EXCEEDED );
            oos.writeUTF( strUser );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return ((Boolean) o).booleanValue();
        }
    }

    /**
     * Sends a rollback command to remote storage server.
     * 
     * @throws Throwable Any exception which can occur
     */
    protected void rollback_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( ROLLBACK );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Sets the LogContext object used by the MTA instance.
     * 
     * @param log LogContext object to use
     * 
     * @see de.norvania.util.LogContext  LogContext
     * @see net.welvora.mta.config.Configuration
     */
    public void setLogContext( LogContext log )
    {
        Configuration.logContext = log;
    }

    /**
     * Reads a statistics record.
     * 
     * @return statistics record
     * @throws Throwable Any exception which can occur
     */
    protected StatisticsRecord statsGet_Impl()
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( STATS_POLL );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (StatisticsRecord) o;
        }
    }

    /**
     * Deletes a temp file.
     * Not supported on remote side.
     *
     * @param strUID   The UID of the temp file
     * @throws Throwable Any exception which can occur
     */
    protected void tempDelete_Impl( String strUID )
        throws Throwable
    {
        throw new StorageException();
    }

    /**
     * Reads a temp file.
     * Not supported on remote side.
     *
     * @param strUID   The UID of the temp file
     * @return The LineReader object
     * @throws Throwable Any exception which can occur
     */
    protected LineReader tempRead_Impl( String strUID )
        throws Throwable
    {
        throw new StorageException();
    }

    /**
     * Not supported on remote side.
     *
     * @param strUID   The UID of the temp file
     * @return The LineWriter object
     * @throws Throwable Any exception which can occur
     */
    protected LineWriter tempWrite_Impl( String strUID )
        throws Throwable
    {
        throw new StorageException();
    }

    /**
     * Not supported on remote side.
     *
     * @param strUID   The UID of the temp file
     * @param lr   The LineReader to transfer to the temp file 
     * @throws Throwable Any exception which can occur
     */
    protected void tempWrite_Impl( String strUID, LineReader lr )
        throws Throwable
    {
        throw new StorageException();
    }

    /**
     * Returns the defining parameters of the current session.
     * 
     * @return a <CODE>String</CODE> with the properties
     */
    public String toString()
    {
        return strRemote_IP + " / "
               + strRemote_User + " / "
               + strRemote_Version;
    }

    /**
     * Deletes a data set in the user table.
     * 
     * @param strUser  User name of the user to delete
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.UserRecord
     */
    protected void userDelete_Impl( String strUser )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( USER_DELETE );
            oos.writeUTF( strUser );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Reads all data sets in the user table for the given domain.
     * 
     * @param strDomain  Identification of domain owner to read
     *                   user collection for.
     * @return Collection of all data sets in the user table for the given
     *         domain. Every element is an object of type <CODE>UserRecord</CODE>.
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.UserRecord
     */
    protected Vector userReadAllByDomain_Impl( String strDomain )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( USER_READ_ALL_BY_DOMAIN );
            oos.writeUTF( strDomain );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (Vector) o;
        }
    }

    /**
     * Reads one data set in the user table.
     * 
     * @param strUser  The user identifier to read.
     * @return the UserRecord given user 
     * 
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.UserRecord
     */
    protected UserRecord userRead_Impl( String strUser )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( USER_READ );
            oos.writeUTF( strUser );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
            return (UserRecord) o;
        }
    }

    /**
     * Inserts or updates a data set in the user table.
     * 
     * @param usr  Object with definition of one user
     * @throws Throwable Any exception which can occur
     * 
     * @see net.welvora.mta.storage.UserRecord
     */
    protected void userWrite_Impl( UserRecord usr )
        throws Throwable
    {
        synchronized ( sok )
        {
            oos.writeInt( USER_WRITE );
            oos.writeObject( usr );
            oos.flush();
            Object o = ois.readObject();
            oos.reset();
            if ( o instanceof Throwable )
            {
                throw (Throwable) o;
            }
        }
    }

    /**
     * Periodical thread sending noop requests to the remote storage server
     * 
     * @see net.welvora.mta.storage.RemoteStorageManager_Client
     */
    public static class NoopThread
        extends Thread
    {
    	/**
         * Parent {@link RemoteStorageManager_Client} object
         * 
         * @see net.welvora.mta.storage.RemoteStorageManager_Client
         */
        RemoteStorageManager_Client client;
    	
    	/**
         * Time interval between noop calls, in milliseconds
         */
        private long lngNT_Timer = 0;

        /**
         * Flag, indicates whether the thread is running; set before the start, so a dispose
         * before the thread runs is kept
         */
        private volatile boolean blnNT_IsRunning = true;

        /**
         * Lock object for timer wait
         * 
         * @see de.norvania.util.LockObject
         */
        private LockObject objNT_Lock = new LockObject();

        /**
         * Constructor for the class, starts the thread
         * 
         * @param client  Parent object whose connection is used
         * @param lngTimer  Time interval between noop calls, in milliseconds
         * 
         * @see #dispose
         * @see net.welvora.mta.storage.RemoteStorageManager_Client
         */
        public NoopThread( RemoteStorageManager_Client client, long lngTimer )
        {
            super();
            
            this.client = client;
            
            lngNT_Timer = lngTimer;

            this.setName( "Noop-Thread" );
            this.start();
        }

        /**
         * Disposes the object. After a call to <CODE>dispose</CODE>, no other
         * function of this object can be used.
         * Notifies thread to stop and disposes the lock object.
         * 
         * @see #NoopThread
         */
        public void dispose()
        {
            blnNT_IsRunning = false;
            objNT_Lock.lo_notify();
            objNT_Lock.dispose();
        }

        /**
         * Thread body, can be stopped with {@link #dispose()}
         * @see #NoopThread
         */
        public void run()
        {
            System.out.println( "# Started. Ping: " 
                                + (lngNT_Timer / 1000) 
                                + " sec" );
            while ( true )
            {
                objNT_Lock.lo_wait( lngNT_Timer );

                // dispose of the client clears its socket
                Socket sokClient = client.sok;
                if ( !blnNT_IsRunning || sokClient == null )
                {
                    break;
                }
                
                synchronized ( sokClient )
                {
                    try
                    {
                        client.oos.writeInt( NOOP );
                        client.oos.flush();
                        Object o = client.ois.readObject();
                        client.oos.reset();
                        if ( o instanceof Throwable )
                        {
                            throw (Throwable) o;
                        }
                    }
                    catch ( Throwable e )
                    {
                        System.out.println( "? Error in NoopThread " 
                                            + e );
                        break;
                    }
                }
            }
            System.out.println( "# Stop" );
        }
    }
}
