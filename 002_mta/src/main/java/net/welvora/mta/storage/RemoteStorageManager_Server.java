/*
 * Lets a remote client work on the local storage through Java object serialization over a TCP
 * socket. initRemoteControl binds the server socket and starts an accepting thread; run accepts
 * each connection and hands it to a Scheduler thread that registers itself in vecThreads. The
 * Scheduler requires a logon first and then passes each integer command to dispatch, which reads
 * the parameters, calls the matching _Impl method and writes back the result, a VoidAnswer or the
 * Throwable raised. Most _Impl methods forward to the local StorageManager taken from the
 * configuration. dispose stops accepting, waits for the accepting thread and then disposes every
 * registered session.
 */
package net.welvora.mta.storage;

import de.norvania.util.HelperExtract;
import de.norvania.util.InitializationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import net.welvora.mta.main.WelvoRa;
import net.welvora.mta.util.Helper;

/**
 * <p>
 * This kind of <b>RemoteStorageManager</b> offers access to the underlying local storage
 * from a remote location, using Java Object Serialization over a socket.
 * <br><br>
 * The caller sends an integer command selector followed by the command's parameters.
 * Actions without a result are answered with a {@link VoidAnswer}. Requests for data are
 * answered with said data if successful, or with the cause of the problem as Throwable data,
 * so the caller has to do an <b>objin.readObject()</b> and inspect what it received.
 * <br><br>
 * The admin control functions (shutdown, restart, full restart, forced fetchmail) send no answer.
 * <br><br>
 * The admin account from the configuration file is checked before the local storage is asked
 * for the user.
 * <br><br>
 * This module is not about security nor about encrypting the stream (a bad idea if
 * receiver or sender are not on a secure port of a trusted local LAN, WLAN or VPN).
 * </p>
 */
public class RemoteStorageManager_Server extends StorageManager implements RemoteStorageManager_Const, Runnable {

	/**
	 * Listening socket; non-null means the service has started, which initRemoteControl checks to
	 * refuse a second start and dispose checks before closing.
	 */
	private ServerSocket ssok = null;
	/**
	 * Loop flag of run; dispose clears it before closing the socket, so an accept() that fails or
	 * returns afterwards ends the loop without logging an error.
	 */
	private boolean blnRemoteRunning = false;
	/**
	 * Live Scheduler sessions; each adds itself in its constructor and removes itself in its own
	 * dispose, which is what lets the loop in dispose finish.
	 */
	private Vector vecThreads = null;
	private Thread thrdRemote = null;
	private String strLocalPassword = null;
	/**
	 * Local storage manager that receives nearly all the delegated calls.
	 */
	private StorageManager smLocal = null;

	public RemoteStorageManager_Server() throws Throwable {
		// The delegate is fixed at construction, so the configuration's storage manager must be
		// available before this object is created.
		smLocal = Configuration.getStorageManager();
	}
	
	/**
	 * These _Impl overrides pass each call and its arguments to the local manager and return its
	 * result unchanged, so a remote client sees the same data and exceptions as a local caller.
	 */
	protected Vector accountingReadAll_Impl() throws Throwable { return smLocal.accountingReadAll_Impl(); }
	protected Vector accountingRead_Impl(String strID) throws Throwable  { return smLocal.accountingRead_Impl(strID); }
	protected void accountingStore_Impl(String strID, String strUser, long lngBytesReceived, long lngBytesSent) { smLocal.accountingStore_Impl(strID, strUser, lngBytesReceived, lngBytesSent); }
	protected void adminForceFetchmail_Impl() throws Throwable { smLocal.adminForceFetchmail_Impl(); }
	protected void adminFullRestart_Impl() throws Throwable { smLocal.adminFullRestart_Impl(); }
	protected void adminRestart_Impl() throws Throwable { smLocal.adminRestart_Impl(); }
	protected void adminShutdown_Impl() throws Throwable { smLocal.adminShutdown_Impl(); }
	protected void cleanup_Impl(boolean blnStartupMode) throws Throwable { smLocal.cleanup_Impl(blnStartupMode); }
	protected void commit_Impl() throws Throwable { smLocal.commit_Impl(); }
	
	/**
	 * Parameters are read from ois in a fixed order that the client must write in the same order;
	 * Java evaluates arguments left to right, so for DOMAIN_RENAME the first UTF is the old name
	 * and the second the new one.
	 */
	private void dispatch(int intCmd, ObjectInputStream ois, ObjectOutputStream oos) throws Throwable {
		// A single marker object serves as the answer to every command that returns no data.
		VoidAnswer voidAnswer = new VoidAnswer();
		try {
			switch (intCmd) {
				case NOOP :
					Configuration.logContext.write("R noop");
					oos.writeObject(voidAnswer);
					break;
				case LICENCESTATUS_GET :
					Configuration.logContext.write("R licence status get");
					oos.writeObject(licenceCheck_Impl());
					break;
				case DOMAIN_DELETE :
					Configuration.logContext.write("R domain delete");
					domainDelete_Impl(ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case DOMAIN_READ_ALL :
					Configuration.logContext.write("R domain read all");
					oos.writeObject(domainReadAll_Impl());
					break;
				case DOMAIN_READ :
					Configuration.logContext.write("R domain read");
					oos.writeObject(domainRead_Impl(ois.readUTF()));
					break;
				case DOMAIN_WRITE :
					Configuration.logContext.write("R domain write");
					domainWrite_Impl((DomainRecord) ois.readObject());
					oos.writeObject(voidAnswer);
					break;
				case DOMAIN_RENAME :
					Configuration.logContext.write("R domain rename");
					domainRename_Impl(ois.readUTF(), ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case MAIL_GET_HEADERS_FOR_USER :
					Configuration.logContext.write("R mail get headers for user");
					oos.writeObject(mailGetHeadersForUser_Impl(ois.readUTF()));
					break;
				case MAIL_GET_HEADERS_FOR_DOMAIN :
					Configuration.logContext.write("R mail get headers for domain");
					oos.writeObject(mailGetHeadersForDomain_Impl(ois.readUTF()));
					break;
				case MAIL_GET_HEADERS_TO_SEND :
					Configuration.logContext.write("R mail get headers to send");
					// The upper limit is read as an int and then the retry delay as a long,
					// matching the parameter order of mailGetHeadersToSend_Impl.
					oos.writeObject(mailGetHeadersToSend_Impl(ois.readInt(), ois.readLong()));
					break;
				case MAIL_GET_ALL_HEADERS :
					Configuration.logContext.write("R mail get all headers");
					oos.writeObject(mailGetAllHeaders());
					break;
				case MAIL_READ_BODY :
					Configuration.logContext.write("R mail read body");
					// The body is written straight into the object stream through the line
					// writers, so the client reads the body first and then the VoidAnswer that
					// ends it.
					mailReadBody_Impl((MailHeaderRecord) ois.readObject(), new POP3OutputWriter(new  LineWriter(oos), 50));
					// Flushing pushes any buffered body data out before the closing VoidAnswer
					// object is written.
					oos.flush();
					oos.writeObject(voidAnswer);
					break;
				case MAIL_READ_HEADER :
					Configuration.logContext.write("R mail read header");
					oos.writeObject(mailReadHeader_Impl(ois.readUTF()));
					break;
				case MAIL_WRITE_HEADER :
					Configuration.logContext.write("R mail write header");
					// writeObject needs an object, so the int result is boxed into an Integer.
					oos.writeObject(Integer.valueOf(mailWriteHeader_Impl((MailHeaderRecord) ois.readObject())));
					break;
				case MAIL_WRITE_FROM_STRING :
					Configuration.logContext.write("R mail write from string");
					mailWriteFromString_Impl((MailHeaderRecord) ois.readObject(), ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case MAIL_MOVE :
					Configuration.logContext.write("R mail move");
					mailMove_Impl((MailHeaderRecord) ois.readObject(), (MailHeaderRecord) ois.readObject());
					oos.writeObject(voidAnswer);
					break;
				case FILTER_DELETE :
					Configuration.logContext.write("R filter delete");
					filterDelete_Impl(ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case FILTER_READ_ALL :
					Configuration.logContext.write("R filter read all");
					oos.writeObject(filterReadAll_Impl());
					break;
				case FILTER_READ :
					Configuration.logContext.write("R filter read");
					oos.writeObject(filterRead_Impl(ois.readUTF()));
					break;
				case FILTER_WRITE :
					Configuration.logContext.write("R filter write");
					filterWrite_Impl((FilterRecord) ois.readObject());
					oos.writeObject(voidAnswer);
					break;
				case USER_DELETE :
					Configuration.logContext.write("R user delete");
					userDelete_Impl(ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case USER_READ_ALL_BY_DOMAIN :
					Configuration.logContext.write("R user read all by domain");
					oos.writeObject(userReadAllByDomain_Impl(ois.readUTF()));
					break;
				case USER_READ :
					Configuration.logContext.write("R user read");
					oos.writeObject(userRead_Impl(ois.readUTF()));
					break;
				case USER_WRITE :
					Configuration.logContext.write("R user write");
					userWrite_Impl((UserRecord) ois.readObject());
					oos.writeObject(voidAnswer);
					break;
				case COMMIT :
					Configuration.logContext.write("R commit");
					// Goes through the inherited commit() and not commit_Impl, as ROLLBACK and
					// CLEANUP go through rollback() and cleanup().
					commit();
					oos.writeObject(voidAnswer);
					break;
				case ROLLBACK :
					Configuration.logContext.write("R rollback");
					rollback();
					oos.writeObject(voidAnswer);
					break;
				case CLEANUP :
					Configuration.logContext.write("R cleanup");
					cleanup(ois.readBoolean());
					oos.writeObject(voidAnswer);
					break;
				case SERVER_SHUTDOWN :
					Configuration.logContext.write("R server shutdown");
					// The admin commands write nothing when they succeed; only if they throw does
					// the catch below send the Throwable back.
					adminShutdown_Impl();
					break;
				case SERVER_RESTART :
					Configuration.logContext.write("R server restart");
					adminRestart_Impl();
					break;
				case SERVER_FULLRESTART :
					Configuration.logContext.write("R server full restart");
					adminFullRestart_Impl();
					break;
				case FILE_DELETE :
					Configuration.logContext.write("R file delete");
					fileDelete_Impl(ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case FILE_LOAD :
					{
						Configuration.logContext.write("R file load");
						// The file contents are compressed into the object stream as raw deflate
						// bytes, not as a serialized object.
						DeflaterOutputStream dos = new DeflaterOutputStream(oos);
						fileLoad_Impl(ois.readUTF(), dos);
						// finish() writes the remaining compressed data without closing oos, so
						// the stream stays usable for the VoidAnswer that follows.
						dos.finish();
						oos.flush();
						oos.writeObject(voidAnswer);
						break;
					}
				case FILE_SAVE :
					{
						Configuration.logContext.write("R file save");
						// Creating the InflaterInputStream reads nothing yet, so the file name is
						// still read directly from ois first, and only fileSave_Impl then pulls
						// the compressed contents through iis.
						InflaterInputStream iis = new InflaterInputStream(ois);
						fileSave_Impl(ois.readUTF(), iis);
						oos.writeObject(voidAnswer);
						break;
					}
				case FILE_LIST :
					Configuration.logContext.write("R file list");
					oos.writeObject(fileList_Impl(ois.readUTF()));
					break;
				case FILE_GET :
					Configuration.logContext.write("R file get");
					oos.writeObject(fileGet_Impl(ois.readUTF()));
					break;
				case STATS_POLL :
					Configuration.logContext.write("R stats poll");
					oos.writeObject(statsGet());
					break;
				case LOGGING_POLL :
					Configuration.logContext.write("R logging poll");
					oos.writeObject(logGet());
					break;
				case FORCE_FETCHMAIL :
					Configuration.logContext.write("R force fetchmail");
					adminForceFetchmail_Impl();
					break;
				case KEYDATA_DELETE :
					Configuration.logContext.write("R keydata delete");
					keyDataDelete_Impl(ois.readUTF(), ois.readUTF(), ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case KEYDATA_READ_ALL :
					Configuration.logContext.write("R keydata read all");
					oos.writeObject(keyDataReadAll_Impl(ois.readUTF(), ois.readUTF()));
					break;
				case KEYDATA_READ :
					Configuration.logContext.write("R keydata read");
					oos.writeObject(keyDataRead_Impl(ois.readUTF(), ois.readUTF(), ois.readUTF()));
					break;
				case KEYDATA_WRITE :
					Configuration.logContext.write("R keydata write");
					keyDataWrite_Impl(ois.readUTF(), ois.readUTF(), ois.readUTF(), ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case ACCOUNTING_READ_ALL :
					Configuration.logContext.write("R accounting read all");
					oos.writeObject(accountingReadAll_Impl());
					break;
				case ACCOUNTING_READ :
					Configuration.logContext.write("R accounting read");
					oos.writeObject(accountingRead_Impl(ois.readUTF()));
					break;
				case MAILINGLIST_DELETE :
					Configuration.logContext.write("R mailinglist delete");
					mailinglistDelete_Impl(ois.readUTF());
					oos.writeObject(voidAnswer);
					break;
				case MAILINGLIST_READ_ALL :
					Configuration.logContext.write("R mailinglist read all");
					oos.writeObject(mailinglistReadAll_Impl());
					break;
				case MAILINGLIST_READ :
					Configuration.logContext.write("R mailinglist read");
					oos.writeObject(mailinglistRead_Impl(ois.readUTF()));
					break;
				case MAILINGLIST_WRITE :
					Configuration.logContext.write("R mailinglist write");
					mailinglistWrite_Impl((MailingListRecord) ois.readObject());
					oos.writeObject(voidAnswer);
					break;
				case QUOTA_EXCEEDED :
					Configuration.logContext.write("R quota exceeded");
					// The boolean result is boxed so it can be sent with writeObject.
					oos.writeObject(new Boolean(quotaExceeded_Impl(ois.readUTF())));
					break;
				case QUOTA_CLEANUP :
					Configuration.logContext.write("R quota cleanup");
					quotaCleanup_Impl();
					oos.writeObject(voidAnswer);
					break;

				default :
					Configuration.logContext.write("R unknown command " + intCmd);
					// The exception is caught just below and sent to the client like any other
					// failure, so an unknown command still gets an answer.
					throw new RuntimeException("Unknown remote command " + intCmd);
			}
		} catch (Throwable t) {
			// A failure is sent as the answer itself; for example if domainRead_Impl throws, the
			// client's readObject returns that Throwable where it expected a DomainRecord.
			oos.writeObject(t);
		} finally {
			oos.flush();
			// reset() clears the stream's table of objects already sent, so a record written again
			// in a later answer is sent in full with its current state and not as a back-reference
			// to the copy sent before.
			oos.reset();
		}
	}
	
	public void dispose() {
		// Only a started service has anything to close; the session cleanup below runs either way.
		if (ssok !=null) {
			blnRemoteRunning = false;
			// Closing the socket makes the blocked accept() in run throw, which ends that thread's
			// loop.
			Helper.close(ssok);
			ssok = null;
			// The port is free again only when the accepting thread has left accept(); a restart binds it at once.
			try { thrdRemote.join(10000); } catch (InterruptedException e) { }
			// The wait is bounded to ten seconds, after which disposal goes on without the
			// accepting thread.
			thrdRemote = null;
		}
		// Always takes element 0, because each Scheduler.dispose removes itself from vecThreads
		// and so shrinks the vector until the loop ends.
		if (vecThreads!=null) while (vecThreads.size()>0) ((Scheduler) vecThreads.elementAt(0)).dispose();
		super.dispose();
	}

	protected void domainDelete_Impl(String strDomain) throws Throwable { smLocal.domainDelete_Impl(strDomain); }
	protected Vector domainReadAll_Impl() throws Throwable { return smLocal.domainReadAll_Impl(); }
	protected DomainRecord domainRead_Impl(String strDomain) throws Throwable { return smLocal.domainRead_Impl(strDomain); }
	protected void domainRename_Impl(String strOldDomain, String strNewDomain) throws Throwable { smLocal.domainRename_Impl(strOldDomain, strNewDomain); }
	protected void domainWrite_Impl(DomainRecord dom) throws Throwable { smLocal.domainWrite_Impl(dom); }
	protected void fileDelete_Impl(String strFile) throws Throwable { smLocal.fileDelete_Impl(strFile); }
	protected RemoteFile fileGet_Impl(String strPath) throws Throwable { return smLocal.fileGet_Impl(strPath); }
	protected RemoteFile[] fileList_Impl(String strPath) throws Throwable { return smLocal.fileList_Impl(strPath); }
	protected void fileLoad_Impl(String strFile, OutputStream out) throws Throwable { smLocal.fileLoad_Impl(strFile, out); }
	protected void fileSave_Impl(String strFile, InputStream in) throws Throwable { smLocal.fileSave_Impl(strFile, in); }
	protected void filterDelete_Impl(String strName) throws Throwable { smLocal.filterDelete_Impl(strName); }
	protected Vector filterReadAll_Impl() throws Throwable { return smLocal.filterReadAll_Impl(); }
	protected FilterRecord filterRead_Impl(String strName) throws Throwable { return smLocal.filterRead_Impl(strName); }
	protected void filterWrite_Impl(FilterRecord fr) throws Throwable { smLocal.filterWrite_Impl(fr); }
	/**
	 * Binds the configured remote control address and starts the accepting thread; a second call
	 * while running, or any failure to bind, is logged and ends in an InitializationException.
	 */
	public void initRemoteControl() {
		if (ssok != null) {
			Configuration.logContext.write("? Remote control service already started");
			throw new InitializationException();
		}
		try {
			InetAddress ina = null;
			// A host setting that begins with "*" leaves ina null, and a ServerSocket with a null
			// address listens on all local addresses; otherwise only the named host's address is
			// bound.
			if (!super.cnf.strRemote_Host.startsWith("*")) ina = InetAddress.getByName(HelperExtract.splitIP_getHost(super.cnf.strRemote_Host));
			// The port is taken from the same setting, with 411 passed to the helper; at most 5
			// pending connections are queued.
			ssok = new ServerSocket(HelperExtract.splitIP_getPort(super.cnf.strRemote_Host, 411), 5, ina);
		} catch (Throwable t) {
			Configuration.logContext.write("? Cannot start remote control socket", t);
			throw new InitializationException(); 
		}
		// The flag is set before the thread starts so that run's loop does not end at once.
		blnRemoteRunning = true;
		thrdRemote = new Thread(this, "Remote-Control");
		thrdRemote.start();
	}
	protected void keyDataDelete_Impl(String strApplName, String strUserName, String strKey) throws Throwable { smLocal.keyDataDelete_Impl(strApplName, strUserName, strKey); }
	protected Vector keyDataReadAll_Impl(String strApplName, String strUserName) { return smLocal.keyDataReadAll(strApplName, strUserName); }
	protected String keyDataRead_Impl(String strApplName, String strUserName, String strKey) throws Throwable { return smLocal.keyDataRead_Impl(strApplName, strUserName, strKey); }
	protected void keyDataWrite_Impl(String strApplName, String strUserName, String strKey, String strData) throws Throwable { smLocal.keyDataWrite_Impl(strApplName, strUserName, strKey, strData); }
	protected String licenceCheck_Impl() throws Throwable { return smLocal.licenceCheck_Impl(); }
	protected String[] logGet_Impl() throws Throwable { return smLocal.logGet_Impl(); }
	protected Vector mailGetAllHeaders_Impl() throws Throwable  { return smLocal.mailGetAllHeaders(); }
	protected Vector mailGetHeadersForDomain_Impl(String strDomain) throws Throwable  { return smLocal.mailGetHeadersForDomain_Impl(strDomain); }
	protected Vector mailGetHeadersForUser_Impl(String strUserName) throws Throwable { return smLocal.mailGetHeadersForUser_Impl(strUserName); }
	protected Vector mailGetHeadersToSend_Impl(int intUpperLimit, long lngRetryDelay) throws Throwable { return smLocal.mailGetHeadersToSend_Impl(intUpperLimit, lngRetryDelay); }
	protected void mailinglistDelete_Impl(String strName) throws Throwable { smLocal.mailinglistDelete_Impl(strName); }
	protected Vector mailinglistReadAll_Impl() throws Throwable { return smLocal.mailinglistReadAll_Impl(); }
	protected MailingListRecord mailinglistRead_Impl(String strName) throws Throwable { return smLocal.mailinglistRead_Impl(strName); }
	protected void mailinglistWrite_Impl(MailingListRecord mlr) throws Throwable { smLocal.mailinglistWrite_Impl(mlr); }
	protected void mailMove_Impl(MailHeaderRecord mhrOld, MailHeaderRecord mhrNew) throws Throwable { smLocal.mailMove_Impl(mhrOld, mhrNew); }
	protected void mailProcessQueueAdd_Impl(MailQueueRecord mqr) throws Throwable { smLocal.mailProcessQueueAdd_Impl(mqr); }
	protected Vector mailProcessQueueNext_Impl(int intUpb) throws Throwable { return smLocal.mailProcessQueueNext_Impl(intUpb); }
	protected void mailProcessQueueRemove_Impl(MailQueueRecord mqr) throws Throwable { smLocal.mailProcessQueueRemove_Impl(mqr); }
	protected LineReader mailReadBody_Impl(MailHeaderRecord mhr) throws Throwable { return smLocal.mailReadBody_Impl(mhr); }
	protected void mailReadBody_Impl(MailHeaderRecord mhr, POP3OutputWriter out) throws Throwable { smLocal.mailReadBody_Impl(mhr, out); }
	protected MailHeaderRecord mailReadHeader_Impl(String strUID) throws Throwable { return smLocal.mailReadHeader_Impl(strUID); }
	protected void mailWriteFromString_Impl(MailHeaderRecord mhr, String strMail) throws Throwable { smLocal.mailWriteFromString_Impl(mhr, strMail); }
	protected void mailWriteFromTemp_Impl(MailFilterChain mfc, MailHeaderRecord mhr, String strUID) throws Throwable { smLocal.mailWriteFromTemp_Impl(mfc, mhr, strUID); }
	protected int mailWriteHeader_Impl(MailHeaderRecord mhr) throws Throwable { return smLocal.mailWriteHeader_Impl(mhr); }
	protected void quotaCleanup_Impl() throws Throwable { smLocal.quotaCleanup_Impl(); }
	protected boolean quotaExceeded_Impl(String strUser) throws Throwable { return smLocal.quotaExceeded_Impl(strUser); }
	protected void rollback_Impl() throws Throwable { smLocal.rollback_Impl(); }
	public void run() {
		// The session list is created by the accepting thread before the first accept, so it
		// exists before any Scheduler tries to register in it.
		vecThreads = new Vector();
		Configuration.logContext.write("# Remote control starting on "+ssok.getInetAddress());
		while (blnRemoteRunning) {
			Socket sok = null;
			try {
				sok = ssok.accept();
				// A connection that arrives while dispose is running is not served; the thread
				// ends at once.
				if (!blnRemoteRunning) {
					Configuration.logContext.write("# Remote control closing");
					return;
				}
				Configuration.logContext.write("! Incoming remote control: "+sok.getInetAddress());
				// Constructing an ObjectInputStream blocks until the client's stream header
				// arrives, so a ten second timeout keeps a silent client from stalling the accept
				// loop.
				sok.setSoTimeout(10000);
				// The input stream is built before the output stream, so the client has to create
				// and flush its ObjectOutputStream first and must not wait for the server's
				// header, or both sides block.
				ObjectInputStream ois = new ObjectInputStream(sok.getInputStream());
				// The timeout is cleared again so a logged-on session can stay idle for any length
				// of time between commands.
				sok.setSoTimeout(0);
				ObjectOutputStream oos = new ObjectOutputStream(sok.getOutputStream());
				// The Scheduler constructor registers and starts the thread itself, so nothing
				// more is needed here than naming it.
				Thread t = new Scheduler(this, this, sok, oos, ois);
				t.setName("Remote-Control " + sok.getInetAddress());
			} catch (StreamCorruptedException e) {
				// a client that does not speak the object stream protocol, e.g. a telnet session
				try {
					// A wrong stream header, for example plain text typed into a telnet session,
					// ends in StreamCorruptedException; the client gets one text line and the
					// socket is closed.
					PrintWriter pw = new PrintWriter(sok.getOutputStream());
					pw.println("You failed.");
					pw.flush();
					Helper.close(sok);
					Configuration.logContext.write("? Remote control server rejected incoming TELNET session");
				} catch (IOException ioe) {
				}
			} catch (Throwable t) {
				// Any other failure, including the header timeout, closes this connection and the
				// loop goes on accepting; the error is logged only while the service is still
				// meant to run.
				Helper.close(sok);
				if (blnRemoteRunning) Configuration.logContext.write("? Remote control server", t);
			}
		}
	}
	protected StatisticsRecord statsGet_Impl() throws Throwable { 
		// Hands back a clone of the local manager's record instead of that record itself.
		StatisticsRecord sr = smLocal.statsGet_Impl();
		return (StatisticsRecord) sr.clone();
	}
	protected void tempDelete_Impl(String strUID) throws Throwable { smLocal.tempDelete_Impl(strUID); }
	protected LineReader tempRead_Impl(String strUID) throws Throwable { return smLocal.tempRead_Impl(strUID); }
	protected LineWriter tempWrite_Impl(String strUID) throws Throwable { return smLocal.tempWrite_Impl(strUID); }
	protected void tempWrite_Impl(String strUID, LineReader in) throws Throwable { smLocal.tempWrite_Impl(strUID, in); }
	public String toString() { return "remote storage manager server"; }
	protected void userDelete_Impl(String strUser) throws Throwable { smLocal.userDelete_Impl(strUser); }
	protected Vector userReadAllByDomain_Impl(String strDomain) throws Throwable { return smLocal.userReadAllByDomain_Impl(strDomain); }
	protected UserRecord userRead_Impl(String strUser) throws Throwable { return smLocal.userRead_Impl(strUser); }
	protected void userWrite_Impl(UserRecord usr) throws Throwable { smLocal.userWrite_Impl(usr); }
	
	/**
	 * One thread per client connection: it runs the logon handshake and then feeds each command to
	 * the server's dispatch until the client logs off, the stream fails or a command is refused.
	 */
	public static class Scheduler extends Thread {
		RemoteStorageManager_Server server;
		private Socket sok;
		private StorageManager sm;
		private InputStream in;
		private OutputStream out;
		private ObjectInputStream ois;
		private ObjectOutputStream oos;
		private boolean blnSchedulerRunning;
		
		public Scheduler(RemoteStorageManager_Server server, StorageManager sm, Socket sok, ObjectOutputStream oos, ObjectInputStream ois) throws IOException {
			this.server = server;
			this.blnSchedulerRunning = true;
			this.sm = sm;
			this.ois = ois;
			this.oos = oos;
			this.sok = sok;
			// Registration and start happen last in the constructor, after every field is set, so
			// run never sees an unfinished object.
			server.vecThreads.addElement(this);  // Register myself
			start();
		}
		
		public void run() {
			boolean blnLoggedIn = false;
			// This value only decides dispatching once blnLoggedIn is true, and by then it has
			// been set by one of the two logon branches.
			int intPrivilege = UserRecord.PRIVILEGE_SUPERUSER;
			int intCmd;
			while (blnSchedulerRunning) {
				try {
					try {
						// Each request begins with a bare int command, written by the client with
						// writeInt and not as an object.
						intCmd = ois.readInt();
					} catch (IOException ioe) {
						// A broken or closed connection, including end of stream, is handled as if
						// the client had sent USER_LOGOFF.
						intCmd = USER_LOGOFF;
					}
					if (intCmd == USER_LOGOFF) {
						dispose();
						return;
					}
					// Before logon the only accepted command is USER_LOGON followed by a user name
					// and a password; every reply to it is an int result followed by the version
					// string.
					if (!blnLoggedIn) {
						if (intCmd != USER_LOGON){
							// Any other first command is answered with LOGON_RESULT_OTHER_ERROR
							// and the session is closed.
							oos.writeInt(LOGON_RESULT_OTHER_ERROR);
							oos.writeUTF(WelvoRa.getVersion());
							oos.flush();
							oos.reset();
							dispose();
							return;
						}
						String strUser = ois.readUTF();
						String strPass = ois.readUTF();
						// The configured remote admin account is checked first and granted
						// superuser rights without any storage lookup, so it works even when no
						// such user is stored.
						if (strUser.equals(server.cnf.strRemote_Admin_User) && strPass.equals(server.cnf.strRemote_Admin_Pass)) {
							oos.writeInt(UserRecord.PRIVILEGE_SUPERUSER);
							oos.writeUTF(WelvoRa.getVersion());
							oos.flush();
							oos.reset();
							blnLoggedIn = true;
							continue;
						}
						// Any other logon is looked up in storage through the inherited userRead;
						// an unknown user ends the session with LOGON_RESULT_USER_NOT_FOUND.
						UserRecord usr = sm.userRead(strUser);
						if (usr == null) {
							oos.writeInt(LOGON_RESULT_USER_NOT_FOUND);
							oos.writeUTF(WelvoRa.getVersion());
							oos.flush();
							oos.reset();
							dispose();
							return;
						}
						// A wrong password ends the session with LOGON_RESULT_PASSWORD_MISMATCH.
						if (!strPass.equals(usr.getPassWord())) {
							oos.writeInt(LOGON_RESULT_PASSWORD_MISMATCH);
							oos.writeUTF(WelvoRa.getVersion());
							oos.flush();
							oos.reset();
							dispose();
							return;
						}
						// On success the stored privilege is sent back as the int result and kept
						// for the checks on later commands.
						oos.writeInt(usr.getPrivilege());
						oos.writeUTF(WelvoRa.getVersion());
						oos.flush();
						oos.reset();
						blnLoggedIn = true;
						intPrivilege = usr.getPrivilege();
					} else if (intPrivilege >= UserRecord.PRIVILEGE_DOMAINADMIN) {
						server.dispatch(intCmd, ois, oos);
					} else {
						// a user below domain admin may log on, but may send no command
						break;
					}
				} catch (Throwable t) {
					// Failures that dispatch itself does not answer, such as a write failing on a
					// broken stream, end the session after being logged.
					Configuration.logContext.write("? Remotecontrol:", t);
					blnSchedulerRunning = false;
					break;
				}
			}
			// Reached when the loop ends through a break, so the socket is closed and the session
			// unregistered on that path as well.
			dispose();
		}

		/**
		 * Can run more than once for a session, from its own run and from the server's dispose;
		 * each step is repeatable, and removeElement does nothing if the session is already gone.
		 */
		public void dispose() {
			Configuration.logContext.write("# Remote control end");
			blnSchedulerRunning = false;
			// Pending output is flushed before the socket is closed so a last reply already
			// written still reaches the client.
			Helper.flush(oos);
			Helper.close(sok);
			server.vecThreads.removeElement(this);
		}
	}
}
