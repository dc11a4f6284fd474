package net.welvora.mta.main;

import de.norvania.util.HelperExtract;
import de.norvania.util.HelperValidate;
import de.norvania.util.IP_Network;
import de.norvania.util.TimeFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import net.welvora.mta.config.Configuration;
import net.welvora.mta.io.LineSocket;
import net.welvora.mta.io.POP3OutputWriter;
import net.welvora.mta.storage.DomainRecord;
import net.welvora.mta.storage.MailHeaderRecord;
import net.welvora.mta.storage.UserRecord;
import net.welvora.mta.util.Helper;

/**
 * This class represents a single POP3 service thread
 */
public class POP3_ServerInstance extends ServerSocketInstance {
	private static final int CMD_NOTFOUND = 0;
	private static final int CMD_HELP     = 1;
	private static final int CMD_QUIT     = 2;
	private static final int CMD_NOOP     = 3;
	private static final int CMD_USER     = 4;
	private static final int CMD_PASS     = 5;
	private static final int CMD_LAST     = 6;
	private static final int CMD_RSET     = 7;
	private static final int CMD_STAT     = 8;
	private static final int CMD_UIDL     = 9;
	private static final int CMD_LIST     = 10;
	private static final int CMD_DELE     = 11;
	private static final int CMD_TOP      = 12;
	private static final int CMD_RETR     = 13;
	private static final int CMD_LIC      = 15;
	private static final int CMD_XREN     = 16;		// rename recipient
	private static final int CMD_ILLEGAL  = 99;

	// valid commands and in which position in the array
	private static String[] CMDS = null;


	// a vector of mail headers which are on the POP3
	private Vector vecMails = null;

	// Flag: am I logged in ?
	private boolean blnLoggedIn = false;

	// UserRecord of user.
	private UserRecord usr = null;

	// a global counter: incremented when a
	// new instance is started and
	// decremented when one terminates
	private static int intInstances = 0;

	// Real Current domain
	private DomainRecord domHub = null;


	/**
	 * a vector of user names; inserted into when a user
	 * is logged in; of course we must synchronize that, thatswhy...
	 * removed when logged out; we use that as a check for
	 * mailbox locking individually for each user to ensure
	 * that only one POP3 session can access a mailbox.
	 */
	private static Vector vecActiveUsers = null;


	/**
	 * creates the instance and lets its thread wait for a session
	 */
	public POP3_ServerInstance(String strInstanceID) {
		super(strInstanceID);

		init();

		// hibernate
		super.kickThread();
	}

	/**
	 * sends an -ERR reply
	 */
	private void cmdSend_ERR(String strMsg) throws IOException {
		if (strMsg.length() > 0) super.cmdSend(new StringBuffer("-ERR ").append(strMsg).toString());
		else super.cmdSend("-ERR");
	}
	/**
	 * sends a +OK reply
	 */
	private void cmdSend_OK(String strMsg) throws IOException {
		if (strMsg.length() > 0) super.cmdSend(new StringBuffer("+OK ").append(strMsg).toString());
		else super.cmdSend("+OK");
	}


	/**
	 * marks mails as deleted
	 */
 	private void cmd_dele(String strInput) throws IOException {
		String strArgument = Helper.getArg(strInput);
		MailHeaderRecord mhr = getMailHeaderForNumber(strArgument);
		if (mhr == null) return;

		mhr.setMailDeleted(true);
		cmdSend_OK("Mail marked for deletion");
	}

	/**
	 * display help
	 */
	private void cmd_help(String strInput) throws IOException {
		cmdSend_OK("HELP");
		super.cmdSend(new StringBuffer(String.valueOf(WelvoRa.getVersion())).append(" POP3 Help").toString());
		super.cmdSend("HELP            - this help");
		super.cmdSend("USER [username] - sets the username");
		super.cmdSend("PASS [password] - sets the password");
		super.cmdSend("QUIT            - ends this session");
		super.cmdSend("LAST            - returns '0' in every case");
		super.cmdSend("RSET            - resets all actions/deletes");
		super.cmdSend("NOOP            . does nothing");
		super.cmdSend("STAT            - returns number of mails and current size of your maildrop");
		super.cmdSend("UIDL            - returns all undeleted mails with their ID");
		super.cmdSend("UIDL [number]   - returns the ID of this message");
		super.cmdSend("LIST            - lists all undeleted messages");
		super.cmdSend("DELE [number]   - marks a message for deletion");
		super.cmdSend("TOP [number]    - returns [number] lines of the message text");
		super.cmdSend("RETR [number]   - retrieves a message");
	}

	/**
	 * -ERR reply for a command not valid in the current state
	 */
	private void cmd_illegal(String strInput) throws IOException {
		cmdSend_ERR(new StringBuffer("Command ").append(strInput).append(" not valid in this context").toString());
	}

	private void cmd_last(String strInput) throws IOException {
		cmdSend_OK("0");
	}

	/**
	 * get license
	 */
	private void cmd_lic(String strInput) throws IOException {
		cmdSend_OK(cnf.lic.toString());
	}

	/**
	 * lists all undeleted mails if no argument
	 * or the requested mail
	 */
	private void cmd_list(String strInput) throws IOException {
		String strArgument = Helper.getArg(strInput);
		if (strArgument == null) {
			cmdSend_OK("scan listing follows");
			for (int i = 0; i < vecMails.size(); i++) {
				MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(i);
				if (mhr.getMailDeleted() == true) continue;
				super.cmdSend(new StringBuffer().append(i + 1).append(" ").append(mhr.getMailSize()).toString());
			}
			super.cmdSend(".");
		} else {
			MailHeaderRecord mhr = getMailHeaderForNumber(strArgument);
			if (mhr == null) return;

			cmdSend_OK(new StringBuffer(strArgument).append(" ").append(mhr.getMailSize()).toString());
		}
	}

	/**
	 * nearly nothing to do in noop
	 */
	private void cmd_noop(String strInput) throws IOException {
		cmdSend_OK("NOOP");
	}

	/**
	 * Bad command
	 */
	private void cmd_notfound(String strInput) throws IOException {
		cmdSend_ERR(new StringBuffer("Command \"").append(strInput).append("\" not found").toString());
	}

	/**
	 * try to log in
	 */
	private void cmd_pass(String strInput) throws IOException {
		// the password keeps its case
		String strArgument = Helper.getArg(strLastReceivedPlain.trim());
		if (strArgument == null) {
			cmdSend_ERR("Argument missing");
			return;
		}

		cmd_pass_user(strArgument);
	}

	/**
	 * checks the PASS
	 */
	private void cmd_pass_user(String strArgument) throws IOException {

		if (usr == null) {					// a prerequisite
			cmdSend_ERR("User not found");
			return;
		}
		// Password
		if (!usr.getPassWord().equals(strArgument)) {
			cmdSend_ERR("Password mismatch");
			return;
		}
		// Check for enabled
		if (!usr.getEnabled()) {
			cmdSend_ERR("Account disabled");
			return;
		}

		// the domain must not be null, but well, this
		// can happen if the configuration is changed/"regressed"
		DomainRecord dom = smManager.domainRead(HelperExtract.splitUserName_getDomain(usr.getUserName()));
		if (dom == null) {
			cmdSend_ERR("Domain missing in configuration");
			return;
		}
		if (!dom.getEnable_POP3()) {
			cmdSend_ERR("POP3 disabled for domain");
			return;
		}
 		// IP Addressen: 1 = domain networks, 2 = user networks, 3 = both
		IP_Network[] ipn = new IP_Network[0];
		switch (usr.getRestrictIP_POP3()) {
			case UserRecord.RESTRICT_IP_TO_DOMAIN_SETUP:
				ipn = dom.getIP_Networks();
				break;
			case UserRecord.RESTRICT_IP_TO_USER_SETUP:
				ipn = usr.getIP_Networks();
				break;
			case UserRecord.RESTRICT_IP_TO_DOMAIN_AND_USER_SETUP:
				ipn = new IP_Network[dom.getIP_Networks().length + usr.getIP_Networks().length];
				int ii = 0;
				for (int i = 0; i < dom.getIP_Networks().length; i++) {
					ipn[ii++] = dom.getIP_Networks()[i];
				}
				for (int i = 0; i < usr.getIP_Networks().length; i++) {
					ipn[ii++] = usr.getIP_Networks()[i];
				}
				break;
		}
		String strINA = super.lsok.getInetAddress().getHostAddress();
		boolean blnIPN_Match = ipn.length == 0;
		for (int i = 0; i < ipn.length; i++) {
			Configuration.logContext.write(new StringBuffer("M ").append(strINA).append(" -> ").append(ipn[i]).toString());
			if (ipn[i].match(strINA)) {
				blnIPN_Match = true;
				break;
			}
		}
		if (!blnIPN_Match) {
			cmdSend_ERR("Your IP isn't in the range of allowed networks");
			return;
		}

		// SECURITY-CHECK: Multiple logins
		if (!mbxLock(usr)) {
			cmdSend_ERR("You are already logged in. Please try again later");
			return;
		}
		blnLoggedIn = true;

		// here we are
		usr.setPOP3_IP(super.lsok.getInetAddress().getHostAddress());
		usr.setPOP3_Time(TimeFactory.getTime());
		smManager.userWrite(usr);
		Configuration.logContext.write("D SMTP after POP3 timestamp updated");

		cmd_rset("");
	}

	/**
	 * try to quit this session - store deleted messages
	 */
	private void cmd_quit(String strInput) throws IOException {
		// first of all: store all headers, including deletion marks
		for (int i = 0; i < vecMails.size(); i++) {
			MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(i);
			smManager.mailWriteHeader(mhr);
		}
		// send confirmation
		try {
			cmdSend_OK("QUIT");
		} catch (Throwable e) {
		}
		smManager.commit();
	}

	/**
	 * sends a message to the client
	 */
	private void cmd_retr(String strLine) throws IOException {
		String strInput = Helper.getArg(strLine);
		if (strInput != null) strInput = strInput.trim();

		MailHeaderRecord mhr = getMailHeaderForNumber(strInput);
		if (mhr == null) return;

		cmdSend_OK("Message follows");
		Configuration.logContext.write(new StringBuffer("D Sending message ").append(mhr.toString()).append(", UID=").append(mhr.getUID()).toString());

		smManager.mailReadBody(mhr, new POP3OutputWriter(super.lsok.getLineWriter()));

		Configuration.logContext.write(new StringBuffer("D Message ").append(mhr.toString()).append(" sent, UID=").append(mhr.getUID()).toString());
		// mark as fetched
		mhr.setTimeFetched(TimeFactory.getTime());
	}

	/**
	 * resets current status (deleted mails unmarked)
	 */
	private void cmd_rset(String strInput) throws IOException {
		// drop all marks and re-read the headers from storage
		vecMails = smManager.mailGetHeadersForUser(usr.getUserName());
		// count all mails + size
		long lngSize = 0;
		for (int i = 0; i < vecMails.size(); i++) {
			MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(i);
			lngSize += mhr.getMailSize();
		}
		cmdSend_OK(new StringBuffer("Maildrop has ").append(vecMails.size()).append(" messages (").append(lngSize).append(" octets)").toString());
	}

	/**
	 * returns status information
	 */
	private void cmd_stat(String strInput) throws IOException {
		long lngSize = 0;
		int intMails = 0;
		for (int i = 0; i < vecMails.size(); i++) {
			MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(i);
			if (mhr.getMailDeleted() == true) continue;
			intMails++;

			lngSize += mhr.getMailSize();
		}
		cmdSend_OK(new StringBuffer().append(intMails).append(" ").append(lngSize).append(" messages/octets").toString());
	}

	/**
	 * retrieves one or "few" lines of a given message
	 */
	private void cmd_top(String strLine) throws IOException {
		String strInput = Helper.getArg(strLine);
		if (strInput == null) {
			cmdSend_ERR("Argument missing");
			return;
		}

		String strIDX = Helper.getCmd(strInput);
		String strTOP = Helper.getArg(strInput);

		if (strTOP == null) {
			cmdSend_ERR("Argument missing");
			return;
		}
		MailHeaderRecord mhr = getMailHeaderForNumber(strIDX);
		if (mhr == null) return;

		int intTOP = 0;
		try {
			intTOP = Integer.parseInt(strTOP);
		} catch (NumberFormatException e) {
			cmdSend_ERR(new StringBuffer(strTOP).append(" is not a valid argument").toString());
			return;
		}

		cmdSend_OK("Message follows");
		Configuration.logContext.write(new StringBuffer("D Sending message ").append(mhr.toString()).append(", first ").append(intTOP).append(" lines").toString());

		smManager.mailReadBody(mhr, new POP3OutputWriter(super.lsok.getLineWriter(), intTOP));

		Configuration.logContext.write(new StringBuffer("D Message ").append(mhr.toString()).append(", first ").append(intTOP).append(" lines sent").toString());
	}

	/**
	 * outputs the UID of a mail
	 */
	private void cmd_uidl(String strLine) throws IOException {
		String strInput = Helper.getArg(strLine);
		if (strInput == null) {
			cmdSend_OK("");
			for (int i = 0; i < vecMails.size(); i++) {
				MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(i);
				if (mhr.getMailDeleted() == true) continue;
				super.cmdSend(new StringBuffer().append(i + 1).append(" ").append(mhr.getUID()).toString());
			}
			super.cmdSend(".");
		} else {
			MailHeaderRecord mhr = getMailHeaderForNumber(strInput);
			if (mhr == null) return;

			cmdSend_OK(new StringBuffer(strInput).append(" ").append(mhr.getUID()).toString());
		}
	}

	/**
	 * process the user command which follows USER
	 */
	private void cmd_user(String strInput) throws IOException {
		String strArgument = Helper.getArg(strInput);
		if (strArgument == null) {
			cmdSend_ERR("Argument missing");
			return;
		}
		strArgument = strArgument.toLowerCase();

		Configuration.logContext.write(new StringBuffer("# User '").append(strArgument).append("' is coming in").toString());

		// Support for two different mail systems:
		//    username@domain and
		//    username%domain
		int intPosPercent = strArgument.indexOf("%");		// % at position n {n >= 0}
		int intPosAt = strArgument.indexOf("@");		// no @ at all

		if (intPosPercent != -1 && intPosAt == -1) {			// system with % ?
			strArgument = strArgument.replace('%', '@');
		}
		// Standard:
		// Check syntactically argument, then use it to lookup the UserRecord
		String strUserTmp = HelperValidate.validateRFC822_User(strArgument);
		if (strUserTmp == null) {
			cmdSend_ERR(new StringBuffer(strInput).append(" is syntactically incorrect").toString());
			return;
		}

		usr = smManager.userRead(strUserTmp);
		domHub = null;

		cmdSend_OK(new StringBuffer("Password required for user ").append(strUserTmp).toString());
	}

	/**
	 * renames the recipient address of a message
	 */
	private void cmd_xren(String strLine) throws IOException {
		if (!usr.getAllowXREN()) {
			cmdSend_ERR("Command not allowed for your account");
			return;
		}

		String strInput = Helper.getArg(strLine);
		if (strInput == null || Helper.getArg(strInput) == null) {
			cmdSend_ERR("Argument missing");
			return;
		}
		String strMsgNb = Helper.getCmd(strInput).trim();
		String strNewMb = Helper.getArg(strInput).trim();

		MailHeaderRecord mhr = getMailHeaderForNumber(strMsgNb);
		if (mhr == null) return;

		// check if syntactically correct
		String strValidated = HelperValidate.validateRFC822_User(strNewMb);
		if (strValidated == null) {
			cmdSend_ERR(new StringBuffer("'").append(strNewMb).append("' is not a valid e-mail address").toString());
			return;
		}
		strNewMb = strValidated;
		// check for existence
		if (smManager.userRead(strNewMb) == null) {
			cmdSend_ERR(new StringBuffer("'").append(strNewMb).append("' is not a user on this system").toString());
			return;
		}
		MailHeaderRecord mhrOld = mhr;
		MailHeaderRecord mhrNew = (MailHeaderRecord) mhr.clone();
		mhrNew.recipientReset();
		mhrNew.addEnvelopeTo_Redirected(strNewMb);

		// do the rename
		smManager.mailMove(mhrOld, mhrNew);
		cmdSend_OK("Message renamed");

		Configuration.logContext.write(new StringBuffer("D Message renamed from ").append(mhrOld.getEnvelopeTo_Redirected()[0]).append(" to ").append(mhrNew.getEnvelopeTo_Redirected()[0]).toString());

		// Inkonsistenz beheben
		mhr.recipientReset();
		mhr.addEnvelopeTo_Redirected(strNewMb);
	}

	/**
	 * clears resources
	 */
	public void dispose() {
		setThreadName();

		super.dispose();

		if (vecMails != null) {
			vecMails.removeAllElements();
			vecMails = null;
		}

		usr = null;

		resetThreadName();
	}

	/**
	 * find command in input
	 */
	private int getCommand(String strInput) {
		String strCmd = Helper.getCmd(strInput);

		int intCmd = CMD_NOTFOUND;
		for (int i = 0; i < CMDS.length; i++) {
			String strCmp = CMDS[i];
			if (strCmp == null) continue;

			if (strCmp.equals(strCmd)) {
				intCmd = i;
				break;
			}
		}
		switch (intCmd) {
			// Commands allowed at any time
			case CMD_NOTFOUND: case CMD_HELP: case CMD_QUIT: case CMD_LIC:
				return intCmd;

			// Commands only after login
			case CMD_NOOP: case CMD_XREN:
				if (blnLoggedIn == false) intCmd = CMD_ILLEGAL;
				return intCmd;

			// Commands only before login
			case CMD_USER: case CMD_PASS:
				if (blnLoggedIn == true) intCmd = CMD_ILLEGAL;
				return intCmd;
		}
		// Other commands only after login
		if (blnLoggedIn == false) return CMD_ILLEGAL;
		if (domHub != null) return CMD_ILLEGAL;

		return intCmd;
	}

	/**
	 * convenience method: get mail header or null if error
	 */
	private MailHeaderRecord getMailHeaderForNumber(String strIdx) throws IOException {
		if (strIdx == null) {
			cmdSend_ERR("Numeric argument missing");
			return null;
		}

		int idx = 0;
		try {
			idx = Integer.parseInt(strIdx);
		} catch (NumberFormatException e) {
			cmdSend_ERR(new StringBuffer(strIdx).append(" is not a number").toString());
			return null;
		}

		if (idx < 1 || idx > vecMails.size()) {
			cmdSend_ERR(new StringBuffer("Message ").append(idx).append(" is out of range").toString());
			return null;
		}
		MailHeaderRecord mhr = (MailHeaderRecord) vecMails.elementAt(idx - 1);
		if (mhr.getMailDeleted() == true) {
			cmdSend_ERR(new StringBuffer("Message ").append(idx).append(" has been marked for deletion").toString());
			return null;
		}
		return mhr;
	}

	/**
	 * init members
	 */
	private void init() {
		if (CMDS == null) {
			CMDS = new String[20];
			CMDS[CMD_HELP]     = "help";
			CMDS[CMD_USER]     = "user";
			CMDS[CMD_PASS]     = "pass";
			CMDS[CMD_QUIT]     = "quit";
			CMDS[CMD_LAST]     = "last";
			CMDS[CMD_RSET]     = "rset";
			CMDS[CMD_NOOP]     = "noop";
			CMDS[CMD_STAT]     = "stat";
			CMDS[CMD_UIDL]     = "uidl";
			CMDS[CMD_LIST]     = "list";
			CMDS[CMD_DELE]     = "dele";
			CMDS[CMD_TOP]      = "top";
			CMDS[CMD_RETR]     = "retr";
			CMDS[CMD_LIC]      = "lic";
			CMDS[CMD_XREN]     = "xren";

			vecActiveUsers = new Vector<>(cnf.intPOP3_Instances);
		}
		vecMails = new Vector<>();
	}

	/**
	 * Sets a login session onto an instance
	 */
	public boolean kickInstance(Object socket) {
		super.lsok = (LineSocket) socket;
		super.loNotify.lo_notify();
		return true;
	}

	/**
	 * tries to lock the mailbox for a given user
	 */
	public boolean mbxLock(UserRecord usrPOP3) {
		String strUsr = usrPOP3.getUserName();
		synchronized (vecActiveUsers) {
			if (vecActiveUsers.indexOf(strUsr) == -1) {
				vecActiveUsers.addElement(strUsr);
				return true;
			}
			return false;
		}
	}

	/**
	 * unlocks mailbox
	 */
	public void mbxUnlockLock(UserRecord usrPOP3) {
		if (usrPOP3 == null) return;

		vecActiveUsers.removeElement(usrPOP3.getUserName());
	}

	/**
	 * sends a welcome banner
	 */
	private boolean sendWelcome() throws IOException {
		cmdSend_OK(new StringBuffer(String.valueOf(WelvoRa.getVersion())).append(" greets you !").toString());
		return true;
	}

	/**
	 * run the POP3 service
	 */
	protected void service() throws IOException {
		synchronized (POP3_ServerInstance.class) {
			intInstances++;
			cnf.statrec.intPOP3_peak = Math.max(cnf.statrec.intPOP3_peak, intInstances);
		}

		Configuration.logContext.write(new StringBuffer("# ").append(super.lsok.getInetAddress()).append(" is coming in").toString());

		vecMails.removeAllElements();
		blnLoggedIn = false;
		usr = null;

		if (!sendWelcome()) return;

		for ( ; ; ) {
			if (blnDisposed) return;

			String strInput = null;
			try {
				strInput = super.cmdReceive();
			} catch (InterruptedIOException e) {
				cmdSend_ERR("Session timeout");
				throw e;
			}

			int intCmd = getCommand(strInput);
			switch (intCmd) {
				case CMD_NOTFOUND:	cmd_notfound(strInput);		break;
				case CMD_HELP:		cmd_help(strInput);			break;
				case CMD_QUIT:		cmd_quit(strInput);
									return;
				case CMD_NOOP:		cmd_noop(strInput);			break;
				case CMD_USER:		cmd_user(strInput);			break;
				case CMD_PASS:		cmd_pass(strInput);			break;
				case CMD_LAST:		cmd_last(strInput);			break;
				case CMD_RSET:		cmd_rset(strInput);			break;
				case CMD_STAT:		cmd_stat(strInput);			break;
				case CMD_UIDL:		cmd_uidl(strInput);			break;
				case CMD_LIST:		cmd_list(strInput);			break;
				case CMD_DELE:		cmd_dele(strInput);			break;
				case CMD_TOP:		cmd_top(strInput);			break;
				case CMD_RETR:		cmd_retr(strInput);			break;
				case CMD_LIC:		cmd_lic(strInput);			break;
				case CMD_XREN:		cmd_xren(strInput);			break;
				case CMD_ILLEGAL:	cmd_illegal(strInput);		break;
				default:
					cmdSend_ERR("You did something we never thinked about...");
			}
		}
	}

	protected void servicePostProcess() {
		synchronized (POP3_ServerInstance.class) {
			intInstances--;
			cnf.statrec.lngPOP3_accesses++;
			cnf.statrec.lngPOP3_bytes += super.lsok.getBytesTotal();
		}

		if (usr != null) {
			smManager.accountingStore("I", usr.getUserName(), super.lsok.getBytesReceived(), super.lsok.getBytesSent());
			// release the mailbox lock, held only by a session that logged in
			if (blnLoggedIn) mbxUnlockLock(usr);
		}
	}
}
