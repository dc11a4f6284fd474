/*
 * Runs the server side of one SMTP connection: service greets the client, then reads command lines
 * and dispatches them through getCommand to the cmd_ handlers until QUIT, a fatal error or
 * disposal ends the loop. MAIL and RCPT build per-message state: the sender, the recipient list,
 * extra header lines, the accounting user and the AV-scan flag. validateMailFrom, validateMailTo,
 * the stored filters and the RBL lookups check that state. DATA then turns it into a mail queue
 * record, after which initSession clears it. MAIL must precede RCPT, and RCPT must precede DATA. A
 * sender rejected during RCPT locks the session so that only RSET and QUIT are accepted.
 */
package net.welvora.mta.main;

import de.norvania.sort.Comparator;
import de.norvania.sort.ComparatorStringReverse;
import de.norvania.sort.HelperSort;
import de.norvania.util.Encoding;
import de.norvania.util.HelperExtract;
import de.norvania.util.HelperFormat;
import de.norvania.util.HelperValidate;
import de.norvania.util.IP_Network;
import de.norvania.util.TimeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.io.SMTPInputReader;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.FilterRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.MailQueueRecord;
import net.welvora.mta.storage.MailingListRecord;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.Helper;
import net.welvora.mta.util.HostIP;
import net.welvora.mta.util.RBLCheck;
import net.welvora.mta.util.UserAlias;

/**
 * Abgeleitete Application Server Instanz
 */
public class SMTP_ServerInstance extends ServerSocketInstance {
  /**
   * Command codes double as indexes into CMDS, so getCommand can return the index of the matching
   * name directly. Slot 0 stays empty and means no match, while 99 lies outside the table and is
   * produced only by the illegal-state rule.
   */
  private static final int CMD_NOTFOUND                  =  0;
  private static final int CMD_HELO                      =  1;
  private static final int CMD_EHLO                      =  2;
  private static final int CMD_NOOP                      =  3;
  private static final int CMD_RSET                      =  4;
  private static final int CMD_QUIT                      =  5;
  private static final int CMD_MAIL                      =  6;
  private static final int CMD_RCPT                      =  7;
  private static final int CMD_DATA                      =  8;
  private static final int CMD_HELP                      =  9;
  private static final int CMD_AUTH                      = 10;
  private static final int CMD_ILLEGAL_TRANSACTION_STATE = 99;

  /**
   * Lowercase command names indexed by the CMD_ codes; the first init call fills the table, and
   * every instance shares it after that.
   */
  private static String[] CMDS = null;

  /**
   * Set when validateMailFrom rejects the sender during RCPT; while it is true, getCommand lets
   * only RSET and QUIT through, and only RSET clears it.
   */
  private boolean          blnIllegalTransactionState   = false;
  /**
   * Unknown commands and commands refused in the illegal state share this counter. The first four
   * get a 500 reply, and the fifth sets blnFatalError and ends the connection. RSET resets the
   * count to 0.
   */
  private int              intIllegalTransactionCount   = 0;
  /**
   * The service loop tests this before each read, so once it is set the connection ends right
   * after the reply that was already sent.
   */
  private boolean          blnFatalError                = false;

  /** Beinhaltet Daten eines Users */
  public class UserInfo {
    /**
     * strUser may be rewritten later by redirection, catch-all or mailing-list handling, while
     * strOrgUser keeps the address as first recorded.
     */
    String  strUser;            // Bereinigter User
    String  strOrgUser;         // Original User
    boolean blnRelayMail    = false;  // Ist Relay Mail?
    boolean blnRelayRBLCheck= false;  // Wird auf RBL Geprueft?
    boolean blnHubMail      = false;  // Ist nur ein Hop?
    boolean blnListRobot    = false;


    /**
     * Text form for logging; blnRelayRBLCheck is not included.
     */
    public String  toString() {
      StringBuffer strb = new StringBuffer();
        strb.append("User <");  strb.append(strUser);
      strb.append(">; OrgUser:<");  strb.append(strOrgUser);
      strb.append("> RelayMail:"); strb.append(blnRelayMail);
      strb.append("; HubMail:");   strb.append(blnHubMail);
      strb.append("; ListRobot:"); strb.append(blnListRobot);
      strb.append(";");
      return strb.toString();

    }
  } // class UserInfo

  /** Vergleicht UserInfo ueber strUser (umgekehrt) */
  public class UserInfoSort implements Comparator {
    private ComparatorStringReverse cmp = new ComparatorStringReverse();

    /**
     * Both arguments must be UserInfo instances, otherwise the casts throw ClassCastException. The
     * ordering is exactly that of ComparatorStringReverse applied to strUser; cmd_data sorts
     * vecRecipients with it.
     */
    public int compare(Object o1, Object o2) {
      UserInfo ui1 = (UserInfo)o1;
      UserInfo ui2 = (UserInfo)o2;
      return cmp.compare(ui1.strUser,  ui2.strUser);

    } // compare(Object o1, Object o2)

  } // UserInfoSort

  /**
   * Current envelope sender: null until MAIL, and set to null again by initSession or when
   * validateMailFrom rejects it.
   */
  private UserInfo         uiMailFrom                   = null;
  /**
   * Accepted recipients of the current message, plus group members, copies and list subscribers
   * added along the way; cmd_data sorts them before building header records.
   */
  private Vector           vecRecipients                = null;
  /**
   * Counts recipients added beyond those the client named and is added to the configured maximum,
   * so these extras do not use up the client's allowance. Example: with a limit of 20 and 3 copies
   * already added, RCPT is refused once 23 recipients are listed.
   */
  private int              intAdditionalRecipients      = 0;
  /**
   * Extra header lines for the message: the Received block from buildNewHeader plus the notes from
   * logUserRedirection. They are handed to SMTPInputReader on DATA.
   */
  private Vector           vecHeader                    = null;
  
  /**
   * True once validateMailFrom accepts the sender as one of ours, or once a mailing list is
   * addressed. It lifts the recipient limit and the RBL check and lets mail to outside domains
   * pass without relay filters.
   */
  private boolean          blnSenderIntern              = false;
  private boolean          blnTrustedNetwork            = false;  // Ist Absender ein TrustedNetwork?
  private boolean          blnSMTP_AUTH                 = false;  // Hat sich der Absender authentifiziert
  private String           strSMTP_AUTH_User            = null;   // User
  private boolean          blnToMailinglist             = false;
  /**
   * User charged in accounting. The sender, relay or redirection checks set it, and cmd_data uses
   * "<>" if it is still null.
   */
  private String           strAccUser                   = null;
  private String           strRcptReply                 = null;   // Antwort auf ein RCPT an mehrere Ziele
           /**
            * Package-private flag, ORed together from trusted-network, domain and relay-filter
            * settings and copied into the queue record. Once true it stays true until RSET
            * recomputes it.
            */
           boolean         blnAVScan                    = false;

  /**
   * Loaded once per connection in service. validateMailFrom uses the blacklist entries and
   * validateMailTo the relay entries.
   */
  private FilterRecord[]   flFilters                    = null;

  /**
   * Number of connections currently in service, shared by all instances and changed only while
   * holding the class lock.
   */
  private static int       intInstances                 = 0;
  /**
   * An empty string means no HELO or EHLO has been seen yet. initSession resets it, so after a
   * finished DATA or an RSET a new HELO is accepted.
   */
  private String           strHELO                      = null;
  private RBLCheck         rbl                          = null;
  /**
   * Recreated from cnf.strAliases by every initSession call.
   */
  private UserAlias        uaAlias                      = null;
  
  public SMTP_ServerInstance(String strInstanceID) {
    // init builds the command table, the lists and the RBL checker before kickThread is called.
    super(strInstanceID);
    init();
    kickThread();
    
  }

  private String  alias_smart_delivery(String strUser) {
    // An address without "@" is returned unchanged; so is an address whose domain is not ours, or
    // an existing local user.
    if (strUser.indexOf("@") == -1) return strUser;
      
    String strTmpUser = HelperExtract.splitUserName_getUser(strUser);
    String strTmpDom  = HelperExtract.splitUserName_getDomain(strUser);
    UserRecord usrRecord = smManager.userRead(strUser);
    DomainRecord domRecord = smManager.domainRead(strTmpDom);
    if (domRecord == null) return strUser;  // Ext delivery
    
    // The AV flag of a local domain is merged even when the address is returned unchanged further
    // down.
    blnAVScan |= domRecord.getAVScan();

    UserRecord usr = smManager.userRead(strUser);

    if (usr != null) return strUser;

    boolean blnFound = false;
    for (int i = 0;i < cnf.strAlias_SmartDelivery.length;i++) {
      if (cnf.strAlias_SmartDelivery[i].equalsIgnoreCase(strTmpUser)) {
        blnFound = true;
        break;
      }
    }
    if (!blnFound) return strUser;
      
    logUserRedirection(strUser, strTmpUser, "smart delivery");

    return strTmpUser;

  } // alias_smart_delivery(String strUser)
    

  private void  buildNewHeader() {
    // Clearing first lets a repeated MAIL replace, rather than stack, the Received block.
    vecHeader.removeAllElements();
    // A TAB starts each continuation line, so all the lines read as one folded Received header.
    String TAB = new String(new byte[] {(byte)9});

    vecHeader.addElement("Received: from " + super.lsok.getInetAddress().getHostName() + " [" + super.lsok.getInetAddress().getHostAddress() + "]");
    vecHeader.addElement(TAB + "by   " + super.lsok.getLocalAddress().getHostName() + " [" + super.lsok.getLocalAddress().getHostAddress() + "]");
    vecHeader.addElement(TAB + "MTA  " + WelvoRa.getVersion());
    vecHeader.addElement(TAB + "at   " + new Date().toString());
    vecHeader.addElement(TAB + "id   " + strTransactionID);
    vecHeader.addElement(TAB + "HELO [" + strHELO + "]");
    // The AUTH note appears only when the client authenticated before MAIL.
    if (blnSMTP_AUTH) {
      vecHeader.addElement(INFOSTRING + "SMTP AUTH User was " + strSMTP_AUTH_User);
    }

    // Platzhalter-Zeile
    vecHeader.addElement(HEADER_PLACEHOLDER);

  } // buildNewHeader()

  protected boolean cmdSend(String strMsg) throws IOException {
    if (strMsg.startsWith("5")) {
      Configuration.logContext.write("! " + strMsg);
    }
    // Unterdrueckt: die erste 250 Antwort, sonst die erste Antwort merken
    if (blnSupressSocketOutput && (strRcptReply == null || strMsg.startsWith("250") && !strRcptReply.startsWith("250"))) strRcptReply = strMsg;

    return super.cmdSend(strMsg);
    
  } // cmdSend(String strMsg)

  private void cmd_auth(String strInput) throws IOException {
    // Handles AUTH PLAIN, LOGIN and CRAM-MD5. Each branch either sets blnSMTP_AUTH or leaves an
    // error text in strError, and the shared checks after the switch decide the final reply.
    Encoding enc = Encoding.createEncodingInstance("base64");
    String strArg = Helper.getArg(strInput);
    String strMethod = Helper.getCmd(strArg);
    String strUsername = "";
    String strPassword = "";
    UserRecord usr           = null;
    String strError    = "555 Unknown error in AUTH";

    // 0 = unbekannt, 1 = PLAIN, 2 = LOGIN, 3 = CRAM-MD5
    int intAuthMethod = 0;

    if (strMethod.equals("plain"))    intAuthMethod = 1;
    if (strMethod.equals("login"))    intAuthMethod = 2;
    if (strMethod.equals("cram-md5")) intAuthMethod = 3;

    // This is a substring test on the configured method list, so any method text found inside that
    // list passes. Names that are allowed but not recognised fall to case 0.
    if (cnf.strSMTP_AuthMethods.toLowerCase().indexOf(strMethod) == -1) {
      cmdSend("504 SMTP AUTH method not allowed [" + strMethod + "]");
      return;

    }

    switch (intAuthMethod) {
      case 0  :
        strError = "504 Unrecognized authentication type";
        break;

      case 1    :
        // PLAIN needs the initial response on the AUTH line itself; the first two tokens are the
        // words AUTH and PLAIN, and no 334 prompt is sent.
        StringTokenizer strt = new StringTokenizer(strLastReceivedPlain, " ");
        strt.nextToken(); // AUTH
        strt.nextToken(); // PLAIN
        if (!strt.hasMoreTokens()) {
          strError = "500 Missing Base64 domain/user/password phrase in AUTH PLAIN";
          break;
        }

        String strResp = enc.decodeString(strt.nextToken());

        // RFC Proof, NULL Seperated User/Password
        try {
          // StringTokenizer drops empty tokens, so the usual form with an empty authorization id,
          // "\0user\0pass", yields only two tokens. The first pass therefore throws on its third
          // nextToken, and the fallback then reads user and password. The three-part form
          // "authzid\0user\0pass" is handled by the first pass.
          strt = new StringTokenizer(strResp, String.valueOf((char)0));
          strt.nextToken();
          strUsername = strt.nextToken();
          strPassword = strt.nextToken();

        } catch (Throwable e) { // Workarround for Broken SMTP AUTH
          try {
            strt = new StringTokenizer(strResp, String.valueOf((char)0));
            strUsername = strt.nextToken();
            strPassword = strt.nextToken();

          } catch (Throwable e2) {
            strError = "500 Error parsing your response";
            break;
          }
        }

        usr = smManager.userRead(HelperValidate.validateRFC822_User(strUsername));
        if (usr == null) {
          strError = "500 Authentication failed, unknown user [" + strUsername + "]";
          Configuration.logContext.write("! Decoded User: " + strUsername);
          break;
        }

        // Compared as plain text with the stored password.
        if (!strPassword.equals(usr.getPassWord())) {
          strError = "500 Authentication failed, wrong password";
          Configuration.logContext.write("! Decoded User: " + strUsername);
          break;
        }

        // SMTP_AUTH war OK
        blnSMTP_AUTH = true;
        strSMTP_AUTH_User = strUsername;

        break;

      case 2    :
        // LOGIN prompts with base64 "Username:" and "Password:" and reads each answer as a
        // separate line.
        cmdSend("334 " + enc.encodeString("Username:"));
        super.cmdReceive();

        String strResp1 = enc.decodeString(strLastReceivedPlain);

        cmdSend("334 " + enc.encodeString("Password:"));
        super.cmdReceive();

        String strResp2 = enc.decodeString(strLastReceivedPlain);

        // If the first answer is not a known user, the second one is tried as the user name, so a
        // client that answers in swapped order still logs in.
        usr = smManager.userRead(HelperValidate.validateRFC822_User(strResp1));
        if (usr != null) { // Gut Response 1 ist User
          strUsername = strResp1;
          strPassword = strResp2;
        } else {
          usr = smManager.userRead(HelperValidate.validateRFC822_User(strResp2));
          strUsername = strResp2;
          strPassword = strResp1;
        }

        if (usr == null) {
          strError = "500 AUTH LOGIN Authentication failed, unknown user [" + strResp1 + "]";
          Configuration.logContext.write("! Decoded User: " + strResp1);
          break;
        }

        if (!strPassword.equals(usr.getPassWord())) {
          strError = "500 AUTH LOGIN Authentication failed, wrong password";
          Configuration.logContext.write("! Decoded User: " + strUsername);
          break;
        }

        // SMTP_AUTH war OK
        blnSMTP_AUTH = true;
        strSMTP_AUTH_User = strUsername;
        break;

      case 3  :
        // The CRAM-MD5 challenge "<uid@local-host-name>" is sent base64-encoded, and the decoded
        // answer must be "user hexdigest".
        String strID = "<" + TimeFactory.createUID() + "@" + super.lsok.getLocalAddress().getHostName() + ">";
        cmdSend("334 " + enc.encodeString(strID));
        super.cmdReceive();

        String strResponse = enc.decodeString(strLastReceivedPlain); // User Pass Hexa
        strUsername = Helper.getCmd(strResponse);
        String strPassHexa = Helper.getArg(strResponse).toLowerCase();

        usr = smManager.userRead(HelperValidate.validateRFC822_User(strUsername));
        if (usr == null) {
          strError = "500 Authentication failed, unknown user";
          Configuration.logContext.write("! Challenge was: " + strID);
          Configuration.logContext.write("! Decoded User/Pass: " + strUsername + " / " + strPassHexa);
          break;
        }

        // The expected digest is HMAC-MD5 keyed with the stored password over the challenge, in
        // hex; it is compared with the client's lowercased hex.
        byte[] digest   = Helper.hmac_md5(usr.getPassWord(), strID);
        String strDigest = HelperFormat.hexDigit(digest);

        if (!strPassHexa.equals(strDigest)) {
          strError = "500 Authentication failed, wrong password";
          Configuration.logContext.write("! Challenge was: " + strID);
          Configuration.logContext.write("! Decoded User/Pass: " + strUsername + " / " + strPassHexa);
          Configuration.logContext.write("! Needed  User/Pass: " + strUsername + " / " + strDigest);
          break;
        }

        // SMTP_AUTH war OK
        blnSMTP_AUTH = true;
        strSMTP_AUTH_User = strUsername;
        break;

    }

    // Every failing branch leaves the switch via break, so the encoder is released once for all
    // paths.
    enc.dispose();

    // Any path that did not set the flag sends its strError; the default text remains only if no
    // branch replaced it.
    if (!blnSMTP_AUTH) { // Sende Fehler Response
      cmdSend(strError);
      return;
    }

    if (usr == null) { // Olala, internal Error
      cmdSend("599 Internal error - usr in SMTP AUTH is NULL");
      blnSMTP_AUTH = false; // Sicherheitshalber zuruecksetzen
      return;
    }

    // The disabled check comes after the credential check, so correct credentials on a disabled
    // account get "Account disabled" and the flag is cleared.
    if ( usr.getEnabled() == false) {
      blnSMTP_AUTH = false;
      cmdSend("500 Account disabled");
      return;
    }

    // The domain of the authenticated user must exist; its AV setting is merged into blnAVScan.
    DomainRecord dom = smManager.domainRead(HelperExtract.splitUserName_getDomain(strSMTP_AUTH_User));
    if (dom == null) { // Olala, internal Error
      cmdSend("599 Internal error - dom in SMTP AUTH is NULL");
      blnSMTP_AUTH = false; // Sicherheitshalber zuruecksetzen
      return;

    }

    blnAVScan |= dom.getAVScan();

    // From here on, the authenticated user is the one charged in accounting.
    strAccUser = strSMTP_AUTH_User;

    cmdSend("235 Authentication successful.");

  } // cmd_auth()

  /** Mail und Recipients holen, Speichern und Routen */
  private void cmd_data(String strInput) throws IOException {
    // Needs a sender from MAIL and at least one accepted RCPT. It receives the message into
    // temporary storage, builds one queue record with header records grouped by domain, commits it
    // and starts a new session.
    if (uiMailFrom == null) {
      cmdSend("554 Sender not valid");
      return;
    }

    if (vecRecipients.size() == 0) {
      cmdSend("554 No valid recipients");
      return;
    }

    // Send Can send it
    cmdSend("354 Enter your mail, end with \".\" on a line by itself");

    String strUID_Temp = TimeFactory.createUID();

    SMTPInputReader siData = new SMTPInputReader(super.lsok.getLineReader(), vecHeader, Configuration.logContext);
    // The mail size is the difference of the socket's received-byte counter around tempWrite, so
    // earlier commands are not counted. Example: 1200 before and 5296 after gives 4096.
    long lngBytesRead = super.lsok.getBytesReceived();

    smManager.tempWrite(strUID_Temp, siData);

    lngBytesRead = super.lsok.getBytesReceived() - lngBytesRead;

    // A failed receive discards the temporary write and sets blnFatalError, so the service loop
    // closes the connection after the 554 reply.
    if (!siData.canStore()) {
      smManager.rollback();

      if (siData.getRejectMessage().length() == 0) {
        cmdSend("554 Could not receive data");

      } else {
        cmdSend("554 " + siData.getRejectMessage());
      }

      // Fataler Fehler beenden wir die Instanz
      blnFatalError = true;

      return;
    }

    if (strAccUser == null) strAccUser = "<>";

    // The loop below compares each recipient's domain only with the previous one, so the sort
    // order decides which recipients share a header record.
    HelperSort.quick(vecRecipients, new UserInfoSort());

    Configuration.logContext.write("D Mail received, size " + HelperFormat.formatMemoryString(super.lsok.getBytesReceived()));

    long lngTimeStamp = TimeFactory.getTime();

    // Bau den Mail Queue Record mit allem Empfaengern
    MailQueueRecord mqr = new MailQueueRecord(vecRecipients.size());
    mqr.blnAVScan = blnAVScan;

    mqr.strUID_Queue = strUID_Temp;
    mqr.strUID_Temp  = strUID_Temp;

    String          strOldDomain   = "";
    MailHeaderRecord mhr            = null;
    int              intRecipientPtr = 0;

    // The accounting type is "R" for relayed recipients and "I" otherwise. Mail to a known domain
    // counts as external only when there is no local user and it is not hub mail.
    for (int i = 0;i < vecRecipients.size();i++) {
      UserInfo uiRecipient = (UserInfo)vecRecipients.elementAt(i);

      DomainRecord domReceiver = smManager.domainRead(HelperExtract.splitUserName_getDomain(uiRecipient.strUser));
      UserRecord   usrReceiver = smManager.userRead(uiRecipient.strUser);

      String  strAccountingType = "";
      boolean blnExternalMail              = false;
      boolean blnRelayMail                 = false;

      if (uiRecipient.blnRelayMail) {
        blnExternalMail              = true;
        blnRelayMail                 = true;

        strAccountingType = "R";

      } else {
        if (domReceiver == null) {
          blnExternalMail              = true;

          strAccountingType = "I";

        } else {
          blnExternalMail = (usrReceiver == null) && (!uiRecipient.blnHubMail);

          strAccountingType = "I";

        }
      }

      String  strDomain =  HelperExtract.splitUserName_getDomain(uiRecipient.strUser);

      // Neuer Header pro Domain, pro internem Empfaenger oder nach mehr als 10 Empfaengern
      if (!strDomain.equals(strOldDomain) || !blnExternalMail || intRecipientPtr > 10) {
        // strOldDomain is empty only before the first record, so each finished record is appended
        // when the next one opens, and the last one after the loop.
        if (strOldDomain.length() > 0) mqr.vecMHR.addElement(mhr);
        mhr = new MailHeaderRecord();
        strOldDomain = strDomain;
        intRecipientPtr = 0;

      }

      intRecipientPtr++;

      mhr.setExternalMail(blnExternalMail);
      mhr.setIsRelayMail(blnRelayMail);
      mhr.setIsHubMail(uiRecipient.blnHubMail);
      // These setters run once per recipient; per-record values are simply set again with the same
      // data.
      mhr.setEnvelopeFrom_Redirected(uiMailFrom.strUser);
      mhr.setEnvelopeFrom_Orginal(uiMailFrom.strOrgUser);
      mhr.addEnvelopeTo_Redirected(uiRecipient.strUser);
      mhr.addEnvelopeTo_Orginal(uiRecipient.strOrgUser);
      mhr.setMailSize(lngBytesRead);
      mhr.setTimeReceived(lngTimeStamp);
      mhr.setTimeNextRetry(lngTimeStamp);
      mhr.setTimeFetched(0);
      mhr.setRetryCount(0);
      mhr.setMailDeleted(false);
      mhr.setUID(TimeFactory.createUID());
      mhr.setAccounting(strAccUser);
      mhr.setHELO(strHELO);

      if (strAccUser != null) {
        // The session's byte counters are booked once per recipient, so a message to three
        // recipients is booked three times.
        smManager.accountingStore(strAccountingType, strAccUser, super.lsok.getBytesReceived(), super.lsok.getBytesSent());

      }

    }

    mqr.vecMHR.addElement(mhr);

    smManager.mailProcessQueueAdd(mqr);
    smManager.commit();

    cmdSend("250 OK DATA Mail received");

    Configuration.logContext.write("# Mail received.");

    // Session ist zu Ende, re-init
    initSession();

  } // cmd_data(String strInput)

  private void cmd_ehlo(String strInput) throws IOException {
    // Only the first EHLO of a session is answered with capabilities. The 250- lines are
    // continuations, "250 HELP" ends the reply, and AUTH is advertised only when methods are
    // configured.
    if (strHELO.length() == 0) {
      strHELO = Helper.getArg(strInput);
      // A missing argument is stored as "" so later length checks and the Received header still
      // work.
      if (strHELO == null) strHELO = "";

      cmdSend("250-" + super.lsok.getLocalAddress().getHostName() + " Hello " + super.lsok.getInetAddress().getHostName() + ", pleased to meet you");

      if (cnf.strSMTP_AuthMethods.length() > 0) {
        cmdSend("250-AUTH " + cnf.strSMTP_AuthMethods);
      }

      cmdSend("250 HELP");

    } else {
      cmdSend("550 Additional EHLO ignored");

    }
    
  } // cmd_ehlo(String strInput)

  private void cmd_helo(String strInput) throws IOException {
    // Same rule as EHLO: only the first greeting of a session is accepted.
    if (strHELO.length() == 0) {
      strHELO = Helper.getArg(strInput);
      if (strHELO == null) strHELO = "";

      cmdSend("250 OK " + strInput);

    } else {
      cmdSend("550 Additional HELO ignored [" + strInput + "]");

    }

  } // cmd_helo(String strInput)

  private void cmd_help(String strInput) throws IOException {
    cmdSend("214-Help for " + WelvoRa.getVersion());
    cmdSend("214-Implemented commands are:");
        
    // Slot 0 of CMDS is null and is skipped, so only real command names are listed.
    for (int i = 0;i < CMDS.length;i++) {
      if (CMDS[i] != null) {
        cmdSend("214- " + CMDS[i]);
      }
    }

    cmdSend("214 [End of help]");
  } // cmd_help(String strInput)

  private void cmd_illegaltransactionstate(String strInput) throws IOException {
    // Shares its counter with unknown commands; the fifth error sets blnFatalError.
    intIllegalTransactionCount++;

    if (intIllegalTransactionCount < 5) {
      cmdSend("500 Not a valid transaction state. Try RSET or QUIT");

    } else {
      blnFatalError = true;
      cmdSend("599 Too many transaction errors, closing connection");

    }
    
  } // cmd_illegaltransactionstate(String strInput)

  private void cmd_mail(String strInput) throws IOException {
    // The syntax check applies only to a non-empty address, so the null sender "<>" is accepted. A
    // second MAIL replaces the sender and rebuilds the header without clearing recipients already
    // listed.
    String strUser = Helper.getSMTPUser(getArgument(strInput));
    if (HelperValidate.validateRFC822_User(strUser) == null && strUser.length() > 0) {
      cmdSend("550 Username syntactically incorrect '" + strInput + "'");
      return;

    }

    uiMailFrom = new UserInfo();
    uiMailFrom.strUser = strUser;
    uiMailFrom.strOrgUser = strUser;

    buildNewHeader();

    cmdSend("250 OK " + strInput);

  } // cmd_mail(String strInput)

  private void cmd_noop(String strInput) throws IOException {
    cmdSend("250 OK " + strInput);
  } // cmd_noop(String strInput)

  private void cmd_notfound(String strInput) throws IOException {
    // The first four unknown commands get a 500 reply; the fifth gets 599 and ends the connection.
    intIllegalTransactionCount++;

    if (intIllegalTransactionCount < 5) {
      cmdSend("500 Command not recognized [" + strInput + "]");

    } else {
      blnFatalError = true;
      cmdSend("599 Too many transaction errors, closing connection");

    }

    
  } // cmd_notfound(String strInput)

  private void cmd_notimplemented(String strInput) throws IOException {
    // Replies 500 without counting toward the error limit.
    cmdSend("500 Command not implemented [" + strInput + "]");
  } // cmd_notimplemented(String strInput)

  private void cmd_quit(String strInput) throws IOException {
    // service returns right after this call, which ends the connection.
    cmdSend("221 OK " + super.lsok.getLocalAddress().getHostName() + " says goodbye");
  } // cmd_quit(String strInput)

  private void cmd_rcpt(String strInput) throws IOException {
    // Each RCPT may expand into several targets through smart delivery and aliases. Every target
    // is checked separately, and with more than one target the per-target replies are held back
    // and a single collected reply is sent.
    if (uiMailFrom == null) {
      cmdSend("550 Missing 'mail from'. Cannot continue");
      return;

    }
    
    String strUser = Helper.getSMTPUser(getArgument(strInput));
    
    String strXXUser = HelperExtract.splitUserName_getUser(strUser);
    String strXXDomain = HelperExtract.splitUserName_getDomain(strUser);
    HelperValidate.isNumeric(strXXUser);
    strXXDomain.equalsIgnoreCase("mailhost.example");

    String strTmpUser = HelperExtract.splitUserName_getUser(strUser);
    String strTmpDom = HelperExtract.splitUserName_getDomain(strUser);
    String strTmpOurIP = super.lsok.getLocalAddress().getHostAddress();

    // Domain-Literal der Form user@[IP] nur fuer die eigene IP akzeptieren
    if (strTmpDom.startsWith("[") && strTmpDom.endsWith("]")) {
      String strIP = strTmpDom.substring(1);
      strIP = strIP.substring(0, strIP.length() - 1);

      if (!HelperValidate.isIP(strIP)) {
        cmdSend("550 Not a valid IP4 as domain part [" + strInput + "]");
        return;
      }

      if (!strIP.equals(strTmpOurIP)) {
        cmdSend("550 This is not our IP Address [" + strInput + "]");
        return;
      }
      strUser = strTmpUser;
    }

    // Smart delivery may likewise reduce the address to a bare local part before uaAlias.resolve
    // expands it into one or more targets.
    strUser = alias_smart_delivery(strUser);
    
    String[] strUsers = uaAlias.resolve(strUser);

    // Cleared so cmdSend can collect the first reply of this RCPT while output is suppressed.
    strRcptReply = null;
    for (int u = 0;u < strUsers.length;u++) {
      // Die Ziele eines Alias antworten nicht einzeln, der Client erhaelt danach eine Antwort
      super.blnSupressSocketOutput = (strUsers.length > 1);
      if (HelperValidate.validateRFC822_User(strUsers[u]) == null) {
        cmdSend("550 Username syntactically incorrect [" + strUsers[u] + "]");
        continue;

      }
      
      UserInfo uiRecipient = new UserInfo();
      uiRecipient.strUser = strUsers[u];
      uiRecipient.strOrgUser = strUsers[u];
      uiRecipient.blnRelayMail = false;

      // Internal senders have no limit. blnSenderIntern here still holds the result of the
      // previous validateMailFrom, because it is recomputed just below.
      if (!blnSenderIntern && vecRecipients.size() >= (cnf.intSMTP_Max_Recipients + intAdditionalRecipients)) {
        cmdSend("452 Too many recipients, user ignored");
        break;
      }

      DomainRecord domReceiver = smManager.domainRead(HelperExtract.splitUserName_getDomain(uiRecipient.strUser));
      boolean blnReceiverIntern = (domReceiver != null);

      // The sender is revalidated for every target, since the catch-all rule depends on whether
      // this target's domain is local. A null result has already sent the error, so the loop stops
      // and the session is locked to RSET and QUIT.
      uiMailFrom = validateMailFrom(uiMailFrom, blnReceiverIntern);
      if (uiMailFrom == null) { // FEHLER Meldung ist ERZEUGT!
        blnIllegalTransactionState = true;
        break;
      }

      // A mailing-list address is fully handled there, reply included, and skips the normal
      // recipient checks.
      if (processML_Message(uiRecipient)) continue;

      uiRecipient = validateMailTo(uiRecipient);
      if (uiRecipient != null) {
        // The RBL check runs for external senders and for relay filters that ask for it; a listing
        // ends the connection.
        if (!blnSenderIntern || uiRecipient.blnRelayRBLCheck) {
          if (!rblCheck()) {
            blnFatalError = true;  // <- Liegt eine Meldung vor die wir zum Connection Kill zwingt
            break;
          }
        }

        vecRecipients.addElement(uiRecipient);
        cmdSend("250 OK " + strInput + " [" + uiRecipient.strUser + "]");
      }
    }
    // Output is switched back on before the collected reply is sent, so that reply actually goes
    // out.
    super.blnSupressSocketOutput = false;
    if (strUsers.length > 1) cmdSend(strRcptReply);

  }  // cmd_rcpt(String strInput)

  private void cmd_rset(String strInput) throws IOException {
    // With a null input this serves as connection setup: AUTH state is cleared and no reply is
    // sent. A real RSET keeps AUTH and rebuilds the AV flag from the trusted network and the AUTH
    // user's domain.
    initSession();

    blnFatalError = false;
    blnIllegalTransactionState = false;
    intIllegalTransactionCount = 0;
    blnAVScan = false;

    blnSenderIntern = false;
    blnToMailinglist = false;
    if (strInput == null) {
      blnSMTP_AUTH = false;
      strSMTP_AUTH_User = null;
    } else {
      // RSET keeps the AV scan of the trusted network and of the AUTH domain
      blnAVScan = blnTrustedNetwork && cnf.blnTrustedNetworksAVSCAN;
      DomainRecord dom = blnSMTP_AUTH ? smManager.domainRead(HelperExtract.splitUserName_getDomain(strSMTP_AUTH_User)) : null;
      if (dom != null) blnAVScan |= dom.getAVScan();
    }

    // Discards any uncommitted storage work from the aborted transaction.
    smManager.rollback();

    if (strInput != null) cmdSend("250 OK RSET, Session invalidated");

  } // cmd_rset(String strInput)

  public void dispose() {
    // Releases the socket via the base class, drops the per-session lists and disposes the RBL
    // checker, with the thread name set for the duration.
    setThreadName();

    super.dispose();

    uiMailFrom = null;
    vecRecipients = null;
    vecHeader = null;

    rbl.dispose();

    resetThreadName();

  } // dispose()

  /* Gibt den Teil rechts vom Doppelpunkt zurueck */
  private String getArgument(String str) {
    // Returns the text after the first colon, for example "MAIL FROM:<a@b>" gives "<a@b>". Without
    // a colon, indexOf returns -1, adding 1 gives 0, and the whole string is returned.
    int intPos = str.indexOf(':') + 1;
    if (intPos == -1) return str;

    return str.substring(intPos);

  } // getArgument(String str)

  private int getCommand(String strInput) {
    // Looks the command word up in CMDS by exact match and returns its index, or CMD_NOTFOUND.
    // While the illegal state is set, every result other than RSET and QUIT is turned into
    // CMD_ILLEGAL_TRANSACTION_STATE.
    String strCmd = Helper.getCmd(strInput);

    int intCmd = CMD_NOTFOUND;

    for (int i = 0;i < CMDS.length;i++) {
      String strCmp = CMDS[i];
      if (strCmp != null) {
        if (strCmp.equals(strCmd)) {
          intCmd = i;
          break;

        }

      }
    }

    // Im IllegalTransactionState sind nur RSET und QUIT erlaubt

    if (blnIllegalTransactionState) {
      switch (intCmd) {
        case CMD_RSET:
          // falldurch
        case CMD_QUIT:
          return intCmd;

        default:
          return CMD_ILLEGAL_TRANSACTION_STATE;

      } // switch
    } // if (blnIllegalTransactionState)

    return intCmd;

  } // getCommand(String strInput)

  /** Initialisiert Listen und Interne Variablen */
  private void init() {
    // The table has 11 slots for codes 1 to 10 and is built only on the first call.
    if (CMDS == null) {
      CMDS = new String[11];

      CMDS[CMD_HELO] = "helo";
      CMDS[CMD_EHLO] = "ehlo";

      CMDS[CMD_NOOP] = "noop";
      CMDS[CMD_RSET] = "rset";
      CMDS[CMD_QUIT] = "quit";

      CMDS[CMD_MAIL] = "mail";
      CMDS[CMD_RCPT] = "rcpt";
      CMDS[CMD_DATA] = "data";

      CMDS[CMD_HELP] = "help";
      CMDS[CMD_AUTH] = "auth";

    } // if (CMDS == null)

    // The recipient vector starts with the configured maximum as its capacity.
    vecRecipients = new Vector(cnf.intSMTP_Max_Recipients);
    vecHeader = new Vector();
    rbl = new RBLCheck(Configuration.logContext, cnf);
    
  } // init()

  private void initSession() {
    // Clears everything tied to one message and one greeting, and creates a new alias resolver for
    // the next session.
    uiMailFrom = null;

    vecRecipients.removeAllElements();
    intAdditionalRecipients = 0;

    vecHeader.removeAllElements();

    blnSenderIntern = false;
    strAccUser = null;
    strHELO = "";
    uiMailFrom = null;

    // Snapshot vom BytesCount aufnehmen und auf diff setzen
    cnf.statrec.lngSMTP_bytes += super.lsok.getBytesTotal();
    super.lsok.resetCount();

    uaAlias = new UserAlias(cnf.strAliases, Configuration.logContext);
    
  } // initSession()

  public boolean kickInstance(Object o) {
    // Stores the accepted socket and wakes the instance through loNotify; always returns true.
    super.lsok = (LineSocket)o;
    loNotify.lo_notify();
    return true;
    
  } // kickInstance(Object obj)

  /** Ein bisschen DebugAusgabe und Hinweis in den Zusatzheader */
  private void logUserRedirection(String strUserFrom, String strUserTo, String strReason) {
    // The note goes into the message's own extra header as well as the log.
    vecHeader.addElement(INFOSTRING + "Renamed '" + strUserFrom + "' to '" + strUserTo + "' (" + strReason + ")");
    Configuration.logContext.write("D Renamed '" + strUserFrom + "' to '" + strUserTo + "' (" + strReason + ")");

  } // logUserRedirection(String strUserFrom, String strUserTo, String strReason)

  /** Analysiert Gruppenspezifikationen auf Expand und eliminiert Doppelte */
  private void    processGroup(String strUser) {
    // Adds every address returned by Helper.processGroup that is not already a recipient, with an
    // exact, case-sensitive comparison. Each added one raises intAdditionalRecipients. It is
    // called for recipients in validateMailTo and also with the sender address in
    // validateMailFrom.
    Vector v = Helper.processGroup(strUser);
    for (int i = 0;i < v.size();i++) {
      UserInfo ui = new UserInfo();
      ui.strUser = (String)v.elementAt(i);
      ui.strOrgUser = "<group copy>";

      boolean blnFound = false;
      for (int u = 0;u < vecRecipients.size();u++) {
        UserInfo uiExisting = (UserInfo)vecRecipients.elementAt(u);
        if (uiExisting.strUser.equals(ui.strUser)) {
          blnFound = true;
          break;
        }
      }

      if (!blnFound) {
        vecRecipients.addElement(ui);
        intAdditionalRecipients++;
        continue;

      }
      
    }

    return;
  } // processGroup(String strUser)

  /** Wird die Mailingliste Bearbeitet */
  private boolean processML_Message(UserInfo uiRecipient) throws IOException {
    // An empty recipient or the null sender never counts as list mail, and a list without owners
    // is treated as an ordinary address.
    if (uiRecipient.strUser.length() == 0) return false;
    if (uiMailFrom.strUser.length() == 0) return false;

    MailingListRecord mlr = smManager.mailinglistRead(uiRecipient.strUser);
    if (mlr == null) return false;

    // Ok der User sagt es kommt an eine Mailingliste

    String[] strOwner = mlr.getOwner();
    if (strOwner.length == 0) return false;

    // Mailliste okay, Absender muss Owner sein!
    blnSenderIntern = true;

    boolean blnIsFromOwner = false;
    for (int i = 0;i < strOwner.length;i++) {
      if (strOwner[i].equals(uiMailFrom.strUser)) {
        blnIsFromOwner = true;
        break;

      }
    }

    // Mail from anyone other than an owner is redirected to the first owner only.
    if (!blnIsFromOwner) {
      uiRecipient.strUser = strOwner[0];
      vecRecipients.addElement(uiRecipient);
      cmdSend("250 OK, Message sent to the list owner");

      return true;
      
    }

    String[] strSubscribers = mlr.getSubscribers();

    int intValidRecipients = 0;
    for (int i = 0;i < strSubscribers.length;i++) {
      // Counted even for subscribers later rejected, which raises the recipient limit by the full
      // subscriber count.
      intAdditionalRecipients++;

      UserInfo uiTmp = new UserInfo();
      uiTmp.strUser = strSubscribers[i];
      uiTmp.strOrgUser = uiRecipient.strOrgUser;

      // Antworten pro Abonnent nicht an den Client senden
      boolean blnSupress = super.blnSupressSocketOutput;
      // The previous suppression state is saved and restored, so the enclosing RCPT reply handling
      // is not disturbed.
      super.blnSupressSocketOutput = true;
      uiTmp = validateMailTo(uiTmp);
      super.blnSupressSocketOutput = blnSupress;
      
      if (uiTmp != null) {
        intValidRecipients++;
        vecRecipients.addElement(uiTmp);
      }
    }

    cmdSend("250 OK Mailinglist processed");

    return true;
    
  } // processML_Message(UserInfo uiRecipient)

  /** Rechnet die RBL Ziele auf die Blacklist und prueft auf einer Whitelist */
  private boolean rblCheck() throws IOException {
    // Returns true to continue and false after a 556 reply. Without blacklist zones nothing is
    // checked; a whitelist match passes at once.
    if (cnf.strRBL_BlackList.length == 0) return true;

    String strIP = super.lsok.getInetAddress().getHostAddress();

    for (int i = 0;i < cnf.strRBL_WhiteList.length;i++) {
      String strToken = cnf.strRBL_WhiteList[i];
      if (strToken.length() != 0) {
        // A whitelist entry starting with a digit is read as an IP network, anything else as a
        // sender address compared case-insensitively.
        if (Character.isDigit(strToken.charAt(0))) {
          // Whitelist as IP
          IP_Network ipn = new IP_Network(strToken);
          if (ipn.match(strIP)) {
            Configuration.logContext.write("! RBL passed IP on whitelist");
            return true;
          }

        } else {
          // Whitelist as MAIL FROM (Relay for instance)
          if (uiMailFrom.strUser.equalsIgnoreCase(strToken)) {
            Configuration.logContext.write("! RBL passed user on whitelist");
            return true;
          }
        }
      }
    }

    for (int i = 0;i < cnf.strRBL_BlackList.length;i++) {
      // Each blacklist entry is "zone,expected result"; entries with an empty zone are skipped,
      // and the first zone that reports a listing stops the check.
      StringTokenizer strt = new StringTokenizer(cnf.strRBL_BlackList[i], ",");
      String strZone = "";
      String strResult = "";

      if (strt.hasMoreTokens()) strZone = strt.nextToken().trim();
      if (strt.hasMoreTokens()) strResult = strt.nextToken().trim();

      if (strZone.length() == 0) continue;
      
      Configuration.logContext.write("D RBL " + strIP +
                                     " on " + strZone +
                                     " must match '" + strResult + "'");

      if (rbl.check(strIP, strZone, strResult)) {
        cmdSend("556 " + rbl.getMessage());

        return false; // Disconnect
        
      } else {
        Configuration.logContext.write("D RBL " + strIP + " " + rbl.getMessage());
      }

    }

    return true;

  } // rblCheck()

  private boolean sendWelcome() throws IOException {
    // Always returns true. It sends either a single version line, the lines of motd.txt from the
    // working directory followed by the version, or a default four-line greeting.
    if (!cnf.blnSMTP_Welcome_Multiline) {
      cmdSend("220 " + WelvoRa.getVersion());
      return true;

    }

    File flMOTD = new File("motd.txt");
    if (flMOTD.exists()) {
      BufferedReader br = new BufferedReader(new FileReader(flMOTD));

      String strBuffer = null;
      while ((strBuffer = br.readLine()) != null) {
        cmdSend("220-" + strBuffer);
      }

      cmdSend("220 " + WelvoRa.getVersion());

      Helper.close(br);
      return true;

    }

    cmdSend("220-Welcome to " + super.lsok.getLocalAddress().getHostName());
    cmdSend("220-Our local Date is " + new Date(TimeFactory.getTime()).toString());
    cmdSend("220-Our mailsystem is " + WelvoRa.getVersion());
    cmdSend("220 " + cnf.strSMTP_Welcome_Message);

    return true;

  } // sendWelcome()
  
  protected void service() throws Throwable {
    // The peak of simultaneous connections is updated under the same lock that guards the counter.
    synchronized (SMTP_ServerInstance.class) {
    intInstances++;

    cnf.statrec.intSMTP_peak = Math.max(cnf.statrec.intSMTP_peak, intInstances);
    }

    Configuration.logContext.write("# " + super.lsok.getInetAddress() + " is coming in");

    // Must run before the loop: initSession inside it sets strHELO to "", which cmd_helo and
    // cmd_ehlo call length() on.
    cmd_rset(null); // setup

    // Lade die Filter mal ins Memory wir benoetigen die sehr zeitkritisch
    Vector v = smManager.filterReadAll();
    flFilters = new FilterRecord[v.size()];

    for (int i = 0;i < v.size();i++) {
      flFilters[i] = smManager.filterRead((String)v.elementAt(i));

    }

    blnTrustedNetwork = false;

    // The first matching trusted network marks the client as trusted and may enable AV scanning
    // for all its mail.
    IP_Network[] ipn = cnf.ipnTrustedNetworks;
    for (int i = 0;i < ipn.length;i++) {
      if (ipn[i].match(super.lsok.getInetAddress().getHostAddress())) {
        blnTrustedNetwork = true;

        blnAVScan |= cnf.blnTrustedNetworksAVSCAN;

        Configuration.logContext.write("D Trusted Network: " + super.lsok.getInetAddress());
        break;
      }
    }

    if (!sendWelcome()) return;

    String strInput = null;

    // A read timeout gets a 503 reply and the exception is rethrown, which leaves service. QUIT
    // returns directly; every other command loops again unless it set blnFatalError.
    while (!blnFatalError && !this.blnDisposed) {
      strInput = null;

      try {
        strInput = super.cmdReceive();
        
      } catch (InterruptedIOException e) {
        cmdSend("503 Session timeout");
        throw e;
      }
      
      switch (getCommand(strInput)) {
        case CMD_AUTH                     : cmd_auth(strInput); break;
        case CMD_EHLO                     : cmd_ehlo(strInput); break;
        case CMD_HELO                     : cmd_helo(strInput); break;
        case CMD_HELP                     : cmd_help(strInput); break;
        case CMD_MAIL                     : cmd_mail(strInput); break;
        case CMD_QUIT                     : cmd_quit(strInput); return;
        case CMD_RCPT                     : cmd_rcpt(strInput); break;
        case CMD_DATA                     : cmd_data(strInput); break;
        case CMD_NOOP                     : cmd_noop(strInput); break;
        case CMD_RSET                     : cmd_rset(strInput); break;
        case CMD_NOTFOUND                 : cmd_notfound(strInput); break;
        case CMD_ILLEGAL_TRANSACTION_STATE: cmd_illegaltransactionstate(strInput); break;

        default:
          cmd_notimplemented(strInput);

      } // switch

    } // while
    
  } // service()

  protected void servicePostProcess() {
    // Counts the finished connection, and initSession adds the last byte counts to the statistics.
    synchronized (SMTP_ServerInstance.class) {
    intInstances--;
    cnf.statrec.lngSMTP_accesses++;
    }

    initSession();

  }

  /** Prueft die Absenderadresse */
  private UserInfo validateMailFrom(UserInfo ui, boolean blnReceiverIntern) throws IOException {
    // Checks run in order: blacklist filters, trusted network, AUTH, null sender, unknown sender
    // domain, SMTP disabled for the domain, catch-all for a local target, then user existence and
    // the IP / SMTP-after-POP3 rules. It returns ui to accept, or null after sending an error.
    // blnSenderIntern is true only on the trusted, AUTH and final paths.
    blnSenderIntern = false;

    if (ui == null) return null;
    
    processGroup(ui.strUser);

    String strSenderIP = super.lsok.getInetAddress().getHostAddress();


    // Filtertyp 3: Reject; Masken 1 = User, 2 = Domain, 3 = IP
    for (int i = 0;i < flFilters.length;i++) {
      FilterRecord fr = flFilters[i];

      // Only blacklist filters apply here: exact user, "@"+domain suffix, or sender IP in the
      // filter network.
      if (!(fr.getFilterType() == FilterRecord.FILTER_BLACKLIST)) continue;

      if (fr.getType() == FilterRecord.TYPE_USER && ui.strUser.equals(fr.getMask())) {
        Configuration.logContext.write("# Rejected user by filter '" + fr.getName() + "'");
        cmdSend("554 We do not accept mail from your user");
        return null;
      }

      if (fr.getType() == FilterRecord.TYPE_DOMAIN && ui.strUser.endsWith("@" + fr.getMask())) {
        Configuration.logContext.write("# Rejected domain by filter '" + fr.getName() + "'");
        cmdSend("554 We do not accept mail from your domain");
        return null;

      }

      if (fr.getType() == FilterRecord.TYPE_NETWORK &&
          IP_Network.match(fr.getMask(), strSenderIP)) {
        Configuration.logContext.write("# Rejected IP by filter '" + fr.getName() + "'");
        cmdSend("554 We do not accept mail from your network");
        return null;
      }
    }
    

    if (blnTrustedNetwork) { // Absender arbeitet in TrustedNetwork
      Configuration.logContext.write("D validateMailFrom: OK, user is in trusted network");

      blnSenderIntern = true;

      // Hole AV Scan Flag von der Domain ...
      DomainRecord domSender = smManager.domainRead(HelperExtract.splitUserName_getDomain(ui.strUser));
      if (domSender != null) blnAVScan |= domSender.getAVScan();

      return ui;

    }

    if (blnSMTP_AUTH) { // Absender hatte SMTP Auth
      blnSenderIntern = true;

      Configuration.logContext.write("D validateMailFrom: OK, user had SMTP AUTH");

      return ui;

    }
    
    // Permanente Tests fuer interne Absender


    if (ui.strUser.length() == 0) { // Absender hat KEINEN User
      Configuration.logContext.write("D validateMailFrom: OK, user was <>");

      return ui;

    }

    DomainRecord domSender = smManager.domainRead(HelperExtract.splitUserName_getDomain(ui.strUser));

    if (domSender == null) { // Kein Eintrag in der Domain also Extern an uns

      Configuration.logContext.write("D validateMailFrom: OK, domSender == null");

      return ui;

    }
    
    
    if (domSender.getEnable_SMTP() == false) { // SMTP auf der Dommain ist nicht erlaubt, also nix ist okay
      cmdSend("550 SMTP Access isn't allowed for your Domain");

      return null;
    }

    // Accepted without marking the sender internal, so recipient checks still treat it as an
    // outside sender.
    if (blnReceiverIntern && domSender.getCatchAll().length() > 0) { // Wenn das Ziel Intern ist und es ein CatchAll gibt ist alles Okay!

      Configuration.logContext.write("D validateMailFrom: OK, receiver is intern & catch-all");
      return ui;

    }

    // User Prüfen ob der Sender ziemlich sicher ist, sprich POP3 zuvor benutzt
    UserRecord usrSender = smManager.userRead(ui.strUser);
    if (usrSender == null) {
      cmdSend("552 No such user [" + ui.strUser + "]");

      return null;
    }

    if (!usrSender.getEnabled()) {
      cmdSend("550 Account disabled [" + ui.strUser + "]");
      return null;

    }

    // 1 = Netze der Domain, 2 = Netze des Users, 3 = beide
    IP_Network[] ipn = new IP_Network[0];
    // Restriction values other than the three listed leave the network list empty.
    switch (usrSender.getRestrictIP_SMTP()) {
      case UserRecord.RESTRICT_IP_TO_DOMAIN_SETUP:
        ipn = domSender.getIP_Networks();
        break;

      case UserRecord.RESTRICT_IP_TO_USER_SETUP:
        ipn = usrSender.getIP_Networks();
        break;

      case UserRecord.RESTRICT_IP_TO_DOMAIN_AND_USER_SETUP:
        {

          ipn = new IP_Network[domSender.getIP_Networks().length + usrSender.getIP_Networks().length];

          int ii = 0;
          for (int i = 0;i < domSender.getIP_Networks().length;i++) {
            ipn[ii++] = domSender.getIP_Networks()[i];

          }

          for (int i = 0;i < usrSender.getIP_Networks().length;i++) {
            ipn[ii++] = usrSender.getIP_Networks()[i];

          }
      }
    }

    String strINA = super.lsok.getInetAddress().getHostAddress();
    boolean blnIPN_Match = false;
    for (int i = 0;i < ipn.length;i++) {
      if (ipn[i].match(strINA)) {
        blnIPN_Match = true;
        break;

      }
    }

    boolean blnUseSMTPafterPOP3 = false;
    int intSMTPafterPOP3Timeout = 0;

    // 0 = aus, 1 = Einstellung der Domain, 2 = Einstellung des Users
    switch (usrSender.getSMTP_after_POP3()) {
      case UserRecord.SMTP_AFTER_POP3_NO:
        blnUseSMTPafterPOP3 = false;
        intSMTPafterPOP3Timeout = 0;
        break;

      case UserRecord.SMTP_AFTER_POP3_USE_DOMAIN_SETUP:
        blnUseSMTPafterPOP3 = domSender.getSMTP_after_POP3();
        intSMTPafterPOP3Timeout = domSender.getSessionTimeout(); // Daten Dom
        break;

      case UserRecord.SMTP_AFTER_POP3_YES:
        blnUseSMTPafterPOP3 = true;
        intSMTPafterPOP3Timeout = usrSender.getSessionTimeout(); // Daten Adr
        break;
    }

    // The POP3 or network rules apply only when the client IP matched none of the configured
    // networks.
    boolean blnValidatePOP3 = !blnIPN_Match;

    if (blnSMTP_AUTH) blnValidatePOP3 = false;
    Configuration.logContext.write("D validateMailFrom: validatePOP2=" + blnValidatePOP3 + ",useSmtpAfterPOP3=" + blnUseSMTPafterPOP3);

    if (blnValidatePOP3) {
      if (blnUseSMTPafterPOP3) {
        // SMTP after POP3 requires the same IP as the last POP3 login and a login no older than
        // the timeout, counted in seconds. Example: a timeout of 900 allows 900000 ms since
        // getPOP3_Time.
        InetAddress inaOld = InetAddress.getByName(usrSender.getPOP3_IP());

        if (!super.lsok.getInetAddress().equals(inaOld)) {
          cmdSend("554 IP Adress changed after last POP3 login (SMTP after POP3)");

          return null;
        }

        if (TimeFactory.getTime() - usrSender.getPOP3_Time() > intSMTPafterPOP3Timeout * 1000L) {
          cmdSend("554 SMTP after POP3 session timeout");

          return null;

        }
      } else { // Es wird nix sondern harte IP Regel
        // Without SMTP after POP3, a sender is rejected only when networks are configured and none
        // matched; with no networks configured, it passes.
        if (ipn.length != 0) {
          cmdSend("554 Your IP isn't in the range of allowed networks");

          return null;

        }
      }
    }

    blnAVScan |= domSender.getAVScan();

    strAccUser = ui.strUser;
    blnSenderIntern = true;

    Configuration.logContext.write("D validateMailFrom: OK, sender is intern");
    
    return ui;
    
  } // validateMailFrom(UserInfo ui, boolean blnReceiverIntern)

  /** Prueft die Empfaengeradresse auf die Routingbedingungen */
  private UserInfo  validateMailTo(UserInfo ui) throws IOException {
    // Returns ui, possibly rewritten, when the recipient is accepted, or null after an error
    // reply. Internal senders reach outside domains directly; outside senders need a relay filter;
    // local targets go through redirection, catch-all, existence, quota and copy handling.
    processGroup(ui.strUser);

    // Lowercased and trimmed copy of the address, used at the end to decide whether group
    // expansion must run again for the final address.
    String strOldUser = ui.strUser.toLowerCase().trim();

    if (HelperExtract.splitUserName_getDomain(ui.strUser).length() == 0) {
      Configuration.logContext.write("? Missing domain part in user '" + ui.strUser + "'");
      cmdSend("550 Missing domain part in user [" + ui.strUser + "]");
      return null;

    }

    if (HelperExtract.splitUserName_getUser(ui.strUser).length() == 0) {
      Configuration.logContext.write("? Missing user part in user '" + ui.strUser + "'");
      cmdSend("550 Missing user part in user [" + ui.strUser + "]");
      return null;

    }

    if (HelperValidate.validateRFC822_User(ui.strUser) == null) {
      Configuration.logContext.write("? invalid name '" + ui.strUser + "'");
      cmdSend("550 Invalid Name [" + ui.strUser + "]");
      return null;

    }

    UserRecord usrReceiver = smManager.userRead(ui.strUser);

    if (usrReceiver != null) {
      if (!usrReceiver.getEnabled()) {
        cmdSend("550 User disabled [" + ui.strUser + "]");
        return null;
      }
    }

    DomainRecord domReceiver = smManager.domainRead(HelperExtract.splitUserName_getDomain(ui.strUser));
    boolean blnReceiverIntern = (domReceiver != null);

    if (blnSenderIntern && !blnReceiverIntern) { // Von drinnen nach draussen gehts ohne weiteres
      Configuration.logContext.write("D validateMailTop: OK, sender intern, receiver outside");

      return ui;

    }

    // Relay filters match the exact user, the exact domain, or the first MX host's IP inside the
    // filter network. A failing MX lookup is logged and the next filter is tried.
    if (!blnSenderIntern && !blnReceiverIntern && !blnSMTP_AUTH) { // Kein intern, kein SMTP_AUTH >> Versuch nen Relay

      // Filtertyp 1: Relay; Masken 1 = User, 2 = Domain, 3 = MX-IP
      for (int i = 0;i < flFilters.length;i++) {
        FilterRecord fr = flFilters[i];

        if (!(fr.getFilterType() == FilterRecord.FILTER_RELAY)) continue;
        
        if (fr.getType() == FilterRecord.TYPE_USER && ui.strUser.equals(fr.getMask())) {
          Configuration.logContext.write("# Relay accepted by filter '" + fr.getName() + "'");
          ui.blnRelayMail = true;
          ui.blnRelayRBLCheck = fr.getRBLCheck();

          blnAVScan |= fr.getAVScan();

          break;
        }

        if (fr.getType() == FilterRecord.TYPE_DOMAIN && HelperExtract.splitUserName_getDomain(ui.strUser).equals(fr.getMask())) {
          Configuration.logContext.write("# Relay accepted by filter '" + fr.getName() + "'");
          ui.blnRelayMail = true;
          ui.blnRelayRBLCheck = fr.getRBLCheck();

          blnAVScan |= fr.getAVScan();

          break;
        }

        if (fr.getType() == FilterRecord.TYPE_NETWORK) {
          try {
             HostIP[] hipMX = Helper.getMXHosts(HelperExtract.splitUserName_getDomain(ui.strUser), true);
             if (hipMX != null) {

               if (IP_Network.match(fr.getMask(), hipMX[0].strIP)) {
                 ui.blnRelayMail = true;
                 ui.blnRelayRBLCheck = fr.getRBLCheck();
                 blnAVScan |= fr.getAVScan();

                 break;
               }
             }
          } catch (Throwable t) {
            Configuration.logContext.write("? Error in Relaycheck", t);
          }
        }
      }

      if (!ui.blnRelayMail) {
        cmdSend("550 Relaying denied [" + uiMailFrom.strUser + " -> " + ui.strUser + "]");
        return null;

      } else {

        // For relayed mail the recipient is charged in accounting.
        strAccUser = ui.strUser;
        Configuration.logContext.write("D validateMailTop: OK, relaying accepted");
        return ui;

      }
    } // if (!blnSenderIntern && !blnReceiverIntern)

    // The redirected address is checked again below: if its domain is not local, the message is
    // accepted as outgoing.
    String strNewUser = Helper.redirectUser(ui.strUser, smManager);
    if (!strNewUser.equals(ui.strUser)) { // Wenn das Redirectergebnis neu war ...
      logUserRedirection(ui.strUser, strNewUser, "User/Domain redirection");

      strAccUser = ui.strUser;
      ui.strUser = strNewUser;

    }

    domReceiver = smManager.domainRead(HelperExtract.splitUserName_getDomain(ui.strUser));
    blnReceiverIntern = (domReceiver != null);

    if (!blnReceiverIntern) {
      Configuration.logContext.write("D validateMailTop: OK, message to the outside");
      return ui;

    }

    // Maybe we have catch all
    usrReceiver = smManager.userRead(ui.strUser);
    // A missing local user falls back to the domain's catch-all address, which is itself passed
    // through redirection.
    if (usrReceiver == null) {
      String strCatchAll = domReceiver.getCatchAll();

      if (strCatchAll.length() != 0) {
        strCatchAll = Helper.redirectUser(strCatchAll, smManager);

        logUserRedirection(ui.strUser, strCatchAll, "Catch-All");

        ui.strUser = strCatchAll;

        if (strAccUser == null) strAccUser = ui.strUser;

        usrReceiver = smManager.userRead(ui.strUser);
        Configuration.logContext.write("D validateMailTop: OK, catchall");

      }
    }

    if (usrReceiver == null) {
      cmdSend("552 No such user [" + ui.strUser + "]");
      return null;

    }

    // Quota is checked on the final address, after redirection and catch-all.
    if (smManager.quotaExceeded(ui.strUser)) {
      cmdSend("550 Quota exceeded [" + ui.strUser + "]");
      return null;

    }
    
    // Each configured copy target is added directly as an extra recipient, without validation, and
    // raises the recipient limit.
    for (int i = 0;i < usrReceiver.getCopy().length;i++) {
      intAdditionalRecipients++;

      UserInfo uiTmp = new UserInfo();
      uiTmp.strUser = usrReceiver.getCopy()[i];
      uiTmp.strOrgUser = ui.strUser;

      vecRecipients.addElement(uiTmp);
      Configuration.logContext.write("# Created mail copy to " + uiTmp.strUser);

    }

    if (!ui.strUser.equals(strOldUser)) processGroup(ui.strUser);
    if (strAccUser == null) strAccUser = ui.strUser;

    domReceiver = smManager.domainRead(HelperExtract.splitUserName_getDomain(ui.strUser));
    // The AV flag of the final recipient's domain is merged; a non-local domain adds nothing.
    blnAVScan |= (domReceiver != null) && domReceiver.getAVScan();

    return ui;

  } // validateMailTo(UserInfo ui)

} // class SMTP_ServerInstance
