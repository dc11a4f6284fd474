/*
 * Runs as a background thread that fetches mail from remote POP3 mailboxes described by fetchmail
 * records in storage and hands each message to the local delivery queue. run() rescans the records
 * each cycle, keeps a list of PollRecords holding interval and last-poll time, and calls
 * performPoll for each one that is due. Between cycles it waits on objLock, which mtaEvent (forced
 * poll) and dispose can wake early. performPoll logs in with USER and PASS, reads the message
 * count from STAT, and for each message stores it with Fetched: header lines, builds one header
 * record per resolved recipient, marks it for deletion, commits and queues it. The socket lsok is
 * shared: performPoll opens it and run() closes it after every poll.
 */
package net.welvora.mta.main;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFilter;
import de.norvania.util.LockObject;
import de.norvania.util.TimeFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.config.Constants;
import net.welvora.mta.event.ForceFetchmailEvent;
import net.welvora.mta.event.MTAEvent;
import net.welvora.mta.event.MTAEventListener;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.io.SMTPInputReader;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.FetchmailRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.MailQueueRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.Helper;
import net.welvora.mta.util.HostIP;
import net.welvora.mta.util.UserAlias;

public class POP3_Fetchmail extends Thread implements Constants, MTAEventListener
{
    /**
     * One entry of the poll list kept by run(): the fetchmail record, its poll interval in
     * milliseconds, the time of its last poll and a mark set when the record was seen in the
     * latest storage scan.
     */
    class PollRecord
    {
        FetchmailRecord fm = null;
        long lngInterval = 0;
        long lngLastPoll = 0;
        /**
         * Cleared for every entry at the start of each scan and set again when the record is still
         * in storage; entries left false are removed.
         */
        boolean blnTouched = false;
    }

    /**
     * Connection of the poll in progress; set by performPoll, closed and nulled by run() after
     * each poll, and closed by dispose() to break off a blocking read.
     */
    private LineSocket lsok = null;
    /**
     * Waited on between scans; mtaEvent and dispose notify it so the thread wakes before the
     * rescan period ends.
     */
    private LockObject objLock = new LockObject();
    private volatile boolean blnIsRunning = false;

    private StorageManager smManager = null;

    private Configuration cnf = null;

    private Vector vecPolls = null;
    /**
     * Set by a ForceFetchmailEvent and consumed on the next scan, where it makes every remaining
     * record due at once.
     */
    private boolean blnForcePoll = false;

    public POP3_Fetchmail() throws Throwable
    {
        super("POP3F");

        this.cnf = Configuration.getConfig();
        this.setName("POP3 Fetchmail");
        this.smManager = Configuration.getStorageManager();

        MTAEventQueue.addListener(this);
        // set before the start, so a dispose right after it is not undone by run()
        this.blnIsRunning = true;
        this.start();
    }

    private String cmdReceive() throws IOException
    {
        String strMsg = this.lsok.readln();

        if (strMsg == null)
        {
            throw new IOException("Got NULL from input stream");
        }
        // Replies are lowercased and trimmed before logging and return, so callers compare against
        // lowercase text and test only the leading "+" of a positive reply.
        strMsg = strMsg.toLowerCase().trim();

        Configuration.logContext.write("M I:" + strMsg);
        return HelperFilter.filterBackspace(strMsg);
    }

    /** Hides the password of a PASS command in log output. */
    private static String maskSecret(String strMsg)
    {
        // Matches only the uppercase command followed by a space, the form performPoll sends.
        if (strMsg.startsWith("PASS "))
        {
            return "PASS ****";
        }
        return strMsg;
    }

    private void cmdSend(String strMsg) throws IOException
    {
        Configuration.logContext.write("M O:" + maskSecret(strMsg));
        this.lsok.println(strMsg);
        this.lsok.flush();
    }

    private boolean cmdSendVerify(String str) throws IOException
    {
        this.cmdSend(str);
        // Any reply not starting with "+" counts as failure; QUIT is then attempted with its
        // errors ignored, so the caller only has to return.
        if (!(this.cmdReceive().startsWith("+")))
        {
            try
            {
                this.cmdSend("QUIT");
            }
            catch (Throwable e)
            {}
            Configuration.logContext.write(
                "? Error on command '" + maskSecret(str) + "'");
            return false;
        }
        return true;
    }

    public void dispose()
    {
        this.blnIsRunning = false;
        // Closing the socket makes a read blocked in performPoll fail, and the notify ends the
        // wait in run(), so the join below does not wait for a full timeout or rescan period.
        Helper.close(this.lsok);
        this.objLock.lo_notify();
        // A poll under way ends before the lock and the storage go away.
        try { this.join(); } catch (InterruptedException e) {}
        this.objLock.dispose();
        this.objLock = null;
        if (this.smManager != null)
        {
            this.smManager.dispose();
            this.smManager = null;
        }
        MTAEventQueue.removeListener(this);
    }

    public void mtaEvent(MTAEvent e)
    {
        if (e instanceof ForceFetchmailEvent)
        {
            // force polling
            this.blnForcePoll = true;
            this.objLock.lo_notify();
        }
    }

    private void performPoll(FetchmailRecord fm) throws Throwable
    {
        int i = 0;
        String strMailTo = "";
        String strPollHost = fm.getHost();
        if (strPollHost.length() == 0)
        {
            // Without a configured host, the first host from the MX lookup of the polled account's
            // domain is used.
            HostIP[] hip = Helper.getMXHosts(
                HelperExtract.splitUserName_getDomain(fm.getUserFrom()), false);

            if (hip == null)
            {
                Configuration.logContext.write("? Cannot find a mail host to poll for user " + fm.getUserFrom());
                return;
            }
            strPollHost = hip[0].strHost;
        }

        String strHost = HelperExtract.splitIP_getHost(strPollHost);
        // The port defaults to 110, the standard POP3 port, when the setting gives none.
        int intPort = HelperExtract.splitIP_getPort(strPollHost, 110);

        InetAddress inaLocal = null;
        // A setting starting with "*" leaves the local address null so the system chooses it;
        // otherwise the socket binds to the configured local host, with port 0 taking any free
        // local port.
        if (!this.cnf.strFetchmail_Host.startsWith("*"))
        {
            inaLocal = InetAddress.getByName(HelperExtract.splitIP_getHost(this.cnf.strFetchmail_Host));
        }

        Configuration.logContext.write("# Connecting to " + strHost);
        try
        {
            Socket sokTmp = new Socket(strHost, intPort,
                inaLocal, 0);

            // The timeout is configured in seconds; a read that exceeds it throws, which ends the
            // poll and is logged by run().
            sokTmp.setSoTimeout(this.cnf.intFetchmail_Socket_Timeout * 1000);
            Configuration.logContext.write("D Connected to " + strHost + ":" + intPort);
            this.lsok = new LineSocket(sokTmp);
        }
        catch (IOException e)
        {
            Configuration.logContext.write("D " + strHost + ": " + e.toString());
            return;
        }

        // read greeting
        String strBuffer = this.cmdReceive();
        // Early returns leave the socket open; run() closes it after every poll.
        if (!strBuffer.startsWith("+"))
        {
            Configuration.logContext.write("? Remote service: " + strBuffer);
            return;
        }

        // send username
        if (!this.cmdSendVerify("USER " + fm.getUserFrom()))
        {
            return;
        }

        // send password
        if (!this.cmdSendVerify("PASS " + fm.getPassword()))
        {
            return;
        }

        // send stat command to server
        this.cmdSend("STAT");
        strBuffer = this.cmdReceive();
        strBuffer = Helper.getArg(strBuffer);
        strBuffer = Helper.getCmd(strBuffer);
        // The count is taken from the STAT reply after Helper.getArg and Helper.getCmd; a value
        // that is not a number throws NumberFormatException, which run() logs for this record.
        int intUpbMails = Integer.parseInt(strBuffer);

        // retrieve mails
        for (i = 0; i < intUpbMails; i++)
        {
            if (!this.cmdSendVerify("RETR " + (i + 1)))
            {
                // discard queued data
                this.smManager.rollback();
                return;
            }

            // generate UID and create mail
            long lngTimeStamp = TimeFactory.getTime();
            String strUID_Temp = TimeFactory.createUID();

            // prepare header lines (Fetched:)
            Vector vecHeader = new Vector();
            // A tab starts each continuation line, so these lines form one folded Fetched: header
            // followed by the placeholder line.
            String TAB = new String(new byte[] { 9 });
            vecHeader.addElement("Fetched: from " + this.lsok.getInetAddress().getHostName()
                + " [" + this.lsok.getInetAddress().getHostAddress() + "]");
            vecHeader.addElement(TAB + "by   " + this.lsok.getLocalAddress().getHostName()
                + " [" + this.lsok.getLocalAddress().getHostAddress() + "]");
            vecHeader.addElement(TAB + "MTA  " + WelvoRa.getVersion());
            vecHeader.addElement(TAB + "at   " + new Date().toString());
            vecHeader.addElement(TAB + "id   POP3Fetch-" + strUID_Temp);
            vecHeader.addElement(HEADER_PLACEHOLDER);

            // import data
            SMTPInputReader siData = new SMTPInputReader(this.lsok.getLineReader(), vecHeader, Configuration.logContext);
            // The message data is read from the socket through the SMTPInputReader and stored
            // under the temporary UID; its byte count becomes the size of every header record
            // below.
            this.smManager.tempWrite(strUID_Temp, siData);
            long lngMailSize = siData.getBytes();

            // post process data (recipients and domains)
            Vector vecRecipients = Helper.processGroup(fm.getUserTo());
            strMailTo = Helper.redirectUser(fm.getUserTo(), this.smManager);
            vecRecipients.addElement(strMailTo);

            // read user information
            UserRecord usrReceiver = this.smManager
                .userRead(strMailTo);
            if (usrReceiver != null)
            {
                // add copy recipients
                for (int t = 0; t < usrReceiver.getCopy().length; t++)
                {
                    vecRecipients.addElement(usrReceiver.getCopy()[t]);
                }
            }

            boolean blnAVScan = false;

            // queue entry
            MailQueueRecord mqr = new MailQueueRecord(vecRecipients.size());
            // One header record per recipient, all sharing the one stored message and collected in
            // mqr.
            for (int intRecipients = 0; intRecipients < vecRecipients.size(); intRecipients++)
            {
                strMailTo = (String) vecRecipients.elementAt(intRecipients);
                Configuration.logContext.write("D **1/" + intRecipients + "** strMailTo=" + strMailTo);

                // prepare recipient
                MailHeaderRecord mhr = new MailHeaderRecord();
                // read domain information
                DomainRecord domReceiver = this.smManager.domainRead(
                    HelperExtract.splitUserName_getDomain(strMailTo));
                Configuration.logContext.write("D **2/" + intRecipients + "** strMailTo=" + strMailTo + " ;domReceiver=" + domReceiver);
                if (domReceiver == null)
                {
                    // domain is external
                    // no more information
                    mhr.setExternalMail(true);
                }
                else
                {
                    // domain is local
                    blnAVScan |= domReceiver.getAVScan();

                    // set recipient information
                    mhr.setExternalMail(false);
                    usrReceiver = this.smManager.userRead(strMailTo);
                    Configuration.logContext.write("D **3/" + intRecipients + "** strMailTo=" + strMailTo + " ;usrReceiver=" + usrReceiver);

                    // read catchall address from database
                    if (usrReceiver == null)
                    {
                        strMailTo = domReceiver.getCatchAll();
                        Configuration.logContext.write("D **4/" + intRecipients + "** strMailTo=" + strMailTo + " ;usrReceiver=" + usrReceiver);
                    }

                    if (strMailTo.length() == 0)
                    {
                        // no target configured, deliver to postmaster
                        UserAlias uaAlias = new UserAlias(this.cnf.strAliases);

                        strMailTo = uaAlias.resolve("postmaster")[0];
                        vecHeader.addElement(INFOSTRING + " Fetchmail target address not configured");
                    }
                }
                Configuration.logContext.write("# Created mail for "
                    + strMailTo + (mhr.getExternalMail() ? " (extern)" : " (intern)"));

                // create mail
                mhr.setEnvelopeFrom_Orginal(fm.getUserFrom());
                mhr.setEnvelopeFrom_Redirected(fm.getUserFrom());
                // check if domain is external
                if (mhr.getExternalMail())
                {
                    // set envelope information
                    mhr.setEnvelopeFrom_Redirected(fm.getUserTo());
                }
                mhr.addEnvelopeTo_Orginal(fm.getUserTo());
                mhr.addEnvelopeTo_Redirected(strMailTo);
                mhr.setMailSize(lngMailSize);
                mhr.setTimeReceived(lngTimeStamp);
                mhr.setTimeNextRetry(lngTimeStamp);
                mhr.setTimeFetched(0L);
                mhr.setRetryCount(0);
                mhr.setMailDeleted(false);
                mhr.setUID(TimeFactory.createUID());
                mhr.setAccounting(strMailTo);
                mhr.setIsRelayMail(false);
                mhr.setIsHubMail(false);

                // store relevant accounting data
                this.smManager.accountingStore(
                    "F",
                    strMailTo,
                    this.lsok.getBytesReceived(),
                    this.lsok.getBytesSent());

                mqr.vecMHR.addElement(mhr);
            }

            // delete mail if no exception occoured
            this.cmdSendVerify("DELE " + (i + 1));

            // commit contents of queue (perform a write of queued data)
            this.smManager.commit();

            // Both UIDs name the stored temporary message, and the entry is queued only after the
            // commit has written it.
            mqr.strUID_Queue = strUID_Temp;
            mqr.strUID_Temp = strUID_Temp;
            mqr.blnAVScan = blnAVScan;

            // add mail to delivery queue
            this.smManager.mailProcessQueueAdd(mqr);
        }

        this.cmdSend("QUIT");

        Configuration.logContext.write("# Finished " + strHost);
    }

    public void run()
    {
        this.vecPolls = new Vector();

        while (this.blnIsRunning)
        {
            // set poll time
            long lngTime = TimeFactory.getTime();

            for (int j = 0; j < this.vecPolls.size(); j++)
            {
                ((PollRecord) this.vecPolls.elementAt(j)).blnTouched = false;
            }

            // scan for new records in the database
            Configuration.logContext.write("D Re-read configuration");
            // Each cycle rebuilds the view of fetchmail records from storage: all keys of the
            // record type are listed, then each record text is read and imported.
            Vector vecUser = this.smManager.keyDataReadAll(FetchmailRecord.KEYDATA_APPL_RECORD, "");
            for (int i = 0; i < vecUser.size(); i++)
            {
                String strRecord = this.smManager.keyDataRead(FetchmailRecord.KEYDATA_APPL_RECORD, (String) vecUser.elementAt(i), "");
                FetchmailRecord fm = new FetchmailRecord();
                fm.recordImport(strRecord);

                boolean blnFound = false;

                // find record
                for (int j = 0; j < this.vecPolls.size(); j++)
                {
                    PollRecord pr = (PollRecord) this.vecPolls.elementAt(j);
                    // Matching uses FetchmailRecord.equals; a match refreshes the interval and
                    // keeps the last poll time.
                    if (pr.fm.equals(fm))
                    {
                        Configuration.logContext.write("D Found record " + pr.fm.toString());
                        pr.lngInterval = fm.getPollFrequency() * 1000L;
                        pr.blnTouched = true;
                        blnFound = true;
                        break;
                    }
                }

                // New records are added only with a positive frequency, e.g. 300 gives an interval
                // of 300000 ms, and with last poll 0 they are due in this cycle.
                if (blnFound == false && fm.getPollFrequency() > 0)
                {
                    Configuration.logContext.write("# Adding record " + fm.toString());
                    PollRecord pr = new PollRecord();
                    pr.fm = fm;
                    pr.lngInterval = fm.getPollFrequency() * 1000L;
                    pr.lngLastPoll = 0;
                    pr.blnTouched = true;
                    this.vecPolls.addElement(pr);
                }
            }

            // find untouched entries
            for (int i = 0; i < this.vecPolls.size(); i++)
            {
                PollRecord pr = (PollRecord) this.vecPolls.elementAt(i);
                if (pr.blnTouched == false)
                {
                    // PollRecord pr is not contained in the new array
                    Configuration.logContext.write("# Removing record " + pr.fm.toString());
                    this.vecPolls.removeElementAt(i);
                    // Steps back so the element moved into slot i is not skipped.
                    i--;
                }
                else
                {
                    // reset poll times
                    if (this.blnForcePoll)
                    {
                        // With last poll at 0 a record is due whenever its interval is below the
                        // current time, so a forced poll polls all records in this cycle.
                        pr.lngLastPoll = 0;
                    }
                }
            }
            this.blnForcePoll = false;

            // Checking blnIsRunning lets dispose stop the thread between polls.
            for (int i = 0; (i < this.vecPolls.size()) && this.blnIsRunning; i++)
            {
                PollRecord pr = (PollRecord) this.vecPolls.elementAt(i);
                // Due when the interval has passed since the last poll, measured against the time
                // taken at the start of the cycle; e.g. last poll 1000000, interval 300000 and
                // cycle time 1300001 gives 1300000 < 1300001, so it is polled.
                if (pr.lngLastPoll + pr.lngInterval < lngTime)
                {
                    // start polling
                    try
                    {
                        this.performPoll(pr.fm);
                    }
                    catch(Throwable t)
                    {
                        Configuration.logContext.write(
                                "? Exception while processing " + pr.fm.getUserFrom(),
                                t);
                    }
                    Helper.close(this.lsok);
                    this.lsok = null;
                    // The last poll time is taken after the poll ends, so the next interval counts
                    // from completion, and a failed poll also waits a full interval.
                    pr.lngLastPoll = TimeFactory.getTime();
                }
            }

            // Waits the rescan period, given in seconds, or until notified.
            this.objLock.lo_wait(
                this.cnf.intFetchmail_JobRescan
                    * 1000L);
        }
    }
}
