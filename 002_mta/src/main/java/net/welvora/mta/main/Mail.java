package net.welvora.mta.main;

import de.norvania.util.HelperExtract;
import de.norvania.util.LogContext;
import de.norvania.util.TimeFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.event.KickForwarder;
import net.welvora.mta.event.MTAEventQueue;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.StorageManager;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.UserAlias;

/**
 * The Mail class is used to create locally generated mails. The mails are then
 * stored by the storage manager.
 */
public class Mail
{
    /**
     * Low mail priority
     */
    public static final int PRIORITY_LOW = 0;
    /**
     * Normal mail priority
     */
    public static final int PRIORITY_NORMAL = 1;
    /**
     * High mail priority
     */
    public static final int PRIORITY_HIGH = 2;

    /**
     * Current StorageManager instance (for mail storing)
     */
    private StorageManager smManager = null;

    /**
     * Current MTA configuration
     */
    private Configuration cnf = null;

    /**
     * The log context where all log messages will be written to
     */
    private LogContext logContext = null;

    /**
     * The mail sender name
     */
    private String strMailFrom_Name = "";

    /**
     * The mail sender address
     */
    private String strMailFrom_EMail = "<>";

    /**
     * The mail receiver name
     */
    private String strMailTo_Name = "";

    /**
     * The mail receivers addresses
     */
    private Vector vecMailTo_EMail = new Vector();

    /**
     * The subject of the mail.
     */
    private String strSubject = "(No Subject)";

    /**
     * The mails contents.
     */
    private String strContent = "(no mail)";

    /**
     * The mails priority
     */
    private int intPriority = PRIORITY_NORMAL;

    /**
     * The mail is an error message.
     */
    private boolean blnIsBounce = false;

    /** Not to be used ! */
    private Mail()
    {
    }

    /**
     * Initializes the class.
     * 
     * @param logContext
     *            the log context where all log messages will be written to
     * @param cnf
     *            the current MTA configuration
     * @param sm
     *            the current storage manager (for mail storing)
     */
    public Mail(LogContext logContext, Configuration cnf, StorageManager sm)
    {
        this.smManager = sm;
        this.cnf = cnf;
        this.logContext = logContext;
    }

    /**
     * Set the mail body. Lines consisting of a single dot are escaped.
     * 
     * @param v
     *            the mail body
     */
    public void setContent(String v)
    {
        this.strContent = v;
        int intPos;
        while ((intPos = this.strContent.indexOf("\r\n.\r\n")) >= 0)
        {
            this.strContent = this.strContent.substring(0, intPos + 3) + "."
                + this.strContent.substring(intPos + 3);
        }
    }

    /**
     * Set if the mail will be an error message (with a <> envelope from).
     * 
     * @param v
     *            if the mail will be an error message
     */
    public void setIsBounce(boolean v)
    {
        this.blnIsBounce = v;
    }

    /**
     * Set the senders e-mail address.
     * 
     * @param v
     *            the e-mail address
     */
    public void setMailFrom_EMail(String v)
    {
        this.strMailFrom_EMail = v;
    }

    /**
     * Set the senders name.
     * 
     * @param v
     *            the senders name
     */
    public void setMailFrom_Name(String v)
    {
        this.strMailFrom_Name = v;
    }

    /**
     * Add one of the mail receivers.
     * 
     * @param v
     *            the e-mail address to add
     */
    public void setMailTo_EMail(String v)
    {
        // resolve aliases to an user
        UserAlias uaAlias = new UserAlias(this.cnf.strAliases, this.logContext);
        String[] strUsers = uaAlias.resolve(v);

        // check if the user has enabled an redirect
        for (int intCount = 0; intCount < strUsers.length; intCount++)
        {
            String strRedirectedUser = strUsers[intCount];
            // read user information
            UserRecord usrReceiver = this.smManager.userRead(strRedirectedUser);

            for (int i = 0; i < 5; i++)
            {
                if (usrReceiver == null)
                {
                    break;
                }

                if (usrReceiver.getRedirect().length() == 0)
                {
                    break;
                }

                // redirect to an other user
                strRedirectedUser = usrReceiver.getRedirect();

                // read user information
                usrReceiver = this.smManager
                    .userRead(strRedirectedUser);
            }

            // add user to the call list
            this.vecMailTo_EMail.addElement(strRedirectedUser);
        }
    }

    /**
     * Set the receivers name.
     * 
     * @param v
     *            the receivers name
     */
    public void setMailTo_Name(String v)
    {
        this.strMailTo_Name = v;
    }

    /**
     * Set the mails priority.
     * 
     * @param v
     *            the priority
     */
    public void setPriority(int v)
    {
        switch (v)
        {
        case PRIORITY_HIGH:
            // FALLTHROUGH
        case PRIORITY_LOW:
            // FALLTHROUGH
        case PRIORITY_NORMAL:
            // FALLTHROUGH
            this.intPriority = v;
            break;
        default:
            throw new IllegalArgumentException("Priority out of range (" + v
                + ")");
        }
    }

    /**
     * Set the subject of the e-mail.
     * 
     * @param v
     *            the subject
     */
    public void setSubject(String v)
    {
        this.strSubject = v;
    }

    /**
     * Store the current mail to disc.
     * 
     * @return if storing was successful
     */
    public boolean store()
    {
        MailHeaderRecord m = null;
        long lngTime = TimeFactory.getTime();
        String strUID = TimeFactory.createUID();

        // nothing to send
        if (this.vecMailTo_EMail.size() == 0)
        {
            this.logContext.write("? 'Mail' no users to send to ");
            return false;
        }

        // create mail headers
        StringBuffer strb = new StringBuffer();

        // From
        String strHeaderFrom = null;

        if (this.strMailFrom_Name.length() == 0)
        {
            strHeaderFrom =
                "<" + this.strMailFrom_EMail + ">";
        }
        else
        {
            strHeaderFrom =
                "\"" + this.strMailFrom_Name + "\""
                    + " <" + this.strMailFrom_EMail + ">";
        }
        strb.append("From: " + strHeaderFrom + "\r\n");

        // To
        String strHeaderTo = null;

        if (this.strMailTo_Name.length() == 0)
        {
            strHeaderTo =
                "<" + this.vecMailTo_EMail.elementAt(0) + ">";
        }
        else
        {
            strHeaderTo =
                "\"" + this.strMailTo_Name + "\""
                    + " <" + this.vecMailTo_EMail
                        .elementAt(0) + ">";
        }
        strb.append("To: " + strHeaderTo + "\r\n");

        // X-Envelope-From
        if (this.blnIsBounce)
        {
            strb.append("X-Envelope-From: <>\r\n");
        }
        else
        {
            strb.append("X-Envelope-From: <" + this.strMailFrom_EMail + ">\r\n");
        }

        // Subject
        strb.append("Subject: " + this.strSubject + "\r\n");

        // Date/Timestamp
        strb.append("Date: "
            + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(lngTime))
            + "\r\n");

        // Priority
        switch (this.intPriority)
        {
        case PRIORITY_HIGH:
            strb.append("Priority: High\r\n");
            break;
        case PRIORITY_LOW:
            strb.append("Priority: Low\r\n");
            break;
        case PRIORITY_NORMAL:
            strb.append("Priority: Normal\r\n");
            break;
        default:
            break;
        }

        // Message-ID
        strb.append("Message-ID: <" + strUID + "@"
            + HelperExtract.splitIP_getHost(this.cnf.strFWD_Host)
            + ">\r\n");

        // X-Mailer
        strb.append("X-Mailer: " + WelvoRa.getVersion() + "\r\n");

        // MIME standard
        strb.append("MIME-Version: 1.0\r\n");
        strb.append("Content-Type: text/plain; charset=\"iso-8859-1\"\r\n");
        strb.append("Content-Transfer-Encoding: 8bit\r\n");

        // Seperator
        strb.append("\r\n");

        // Body
        strb.append(this.strContent);

        // Terminator
        strb.append("\r\n.\r\n");

        for (int intCount = 0; intCount < this.vecMailTo_EMail
            .size(); intCount++)
        {
            String strMailTo = (String) this.vecMailTo_EMail
                .elementAt(intCount);

            // one mail per receiver
            m = new MailHeaderRecord();
            m.setUID(TimeFactory.createUID());
            m.setEnvelopeFrom_Orginal(this.strMailFrom_EMail);
            m.setEnvelopeFrom_Redirected(this.strMailFrom_EMail);
            m.addEnvelopeTo_Orginal(strMailTo);
            m.addEnvelopeTo_Redirected(strMailTo);
            m.setMailSize(strb.length());
            m.setTimeReceived(lngTime);
            m.setTimeNextRetry(lngTime);
            m.setRetryCount(0);
            m.setMailDeleted(false);
            m.setIsBounce(this.blnIsBounce);

            // read domain information
            DomainRecord dom = this.smManager.domainRead(
                HelperExtract.splitUserName_getDomain(strMailTo));

            if (dom == null)
            {
                m.setExternalMail(true);
            }
            else
            {
                // domain is local
                m.setExternalMail(false);
            }
            this.smManager.mailWriteFromString(m, strb.toString());
            this.smManager.commit();
            this.logContext.write("# Mail: Stored.");

            // wake up the forwarder if the mail goes to an external address
            if (m.getExternalMail())
            {
                MTAEventQueue.postEvent(new KickForwarder());
            }
        }
        return true;
    }
}
