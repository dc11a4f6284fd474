package net.welvora.mta.storage;

import de.norvania.util.HelperFormat;
import de.norvania.util.TimeFactory;
import de.norvania.util.VectorString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

import net.welvora.mta.io.LineReader;

/**
 * Holds all necessary meta information for one mail.
 */
public class MailHeaderRecord extends StorageRecord implements Serializable, Cloneable {

	/*
	 * ***********************************************************************************************************************
	 * The following fields correspond to the envelope of the message
	 * ***********************************************************************************************************************
	 */

	/** The MAIL FROM: part of the envelope */
	private String strEnvelopeFrom_Redirected = null;

	/** The RCPT TO: part of the envelope */
	private VectorString vecEnvelopeTo_Redirected = null;

	/** The size of the mail */
	private long lngMailSize = -1;

	/** Mail is from the internet for a local user */
	private boolean blnExternalMail = false;

	/***********************************************************************************************************************
	 * The following fields are held/pushed through the MTA from fetching to delivery
	 ***********************************************************************************************************************/

	/** This ID will be used by our storage mechanism to search/delete/store mail files */
	private String strUID = null;

	/** Time when the mail was received */
	private long lngTimeReceived = -1;

	/** Time of next retry (for sending) */
	private long lngTimeNextRetry = -1;

	/** Number of retries for message delivery */
	private int intRetryCount = 0;

	/** Message is marked for deletion */
	private boolean blnMailDeleted = false;

	/** Message is locked by the sending thread */
	private boolean blnMailLocked = false;

	/** Time when the message was locked */
	private long lngMailLockedTimestamp = 0l;


	/** Time when the mail was fetched */
	private long lngTimeFetched = -1;

	/** Mail is a local/remote relay mail */
	private boolean blnIsRelayMail = false;

	/**
	 * Mail is "hub" mail, e.g. mail to all@domain or mail to a mailinglist that will be internal
	 * moved to several other mails when delivering
	 */
	private boolean blnIsHubMail = false;

	/** Accounting information */
	private String strAccounting = null;

	/** Mail is a bounce mail */
	private boolean blnIsBounce = false;

	/** The next hop ip address */
	private String strRoutedIP = null;

	/***********************************************************************************************************************
	 * The following fields should only be used for diagnose and NOT to be sent to anywhere
	 ***********************************************************************************************************************/

	/**
	 * The MAIL FROM: part of the envelope BEFORE there was any redirection / mangling / unwrapping
	 *
	 * Only used for Diagnosis! "Undo" e.g. mangling
	 */
	private String strEnvelopeFrom_Orginal = null;

	/**
	 * The RCPT TO: part of the envelope BEFORE there was any redirection / mangling / unwrapping
	 *
	 * Only used for Diagnosis! "Undo" e.g. mangling
	 */
	private VectorString vecEnvelopeTo_Orginal = null;

	/**
	 * The HELO command received on incoming mail
	 *
	 * Only used for Diagnosis!
	 */
	private String strHELO = null;

	/**
	 * Information if a mail was sent to a given recipient (see vecEnvelopeTo_Orginal/Redirect indices)
	 */
	private VectorString vecMailSent = null;

	/**
	 * Default constructor
	 */
	public MailHeaderRecord() {
		super();
		// Allocates the recipient vectors and sets the strings to empty. Without this, the add
		// methods, the array getters and recordExport would hit null fields.
		init();
	}

	public void addEnvelopeTo_Orginal(String address) {
		vecEnvelopeTo_Orginal.addElement(address);
	}

	public void addEnvelopeTo_Redirected(String address) {
		vecEnvelopeTo_Redirected.addElement(address);
	}

	public Object clone() {
		try {
			// The class implements Cloneable, so CloneNotSupportedException cannot occur here.
			// InternalError only marks that impossible case.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public String getAccounting() {
		return strAccounting;
	}

	public String getEnvelopeFrom_Orginal() {
		return strEnvelopeFrom_Orginal;
	}

	public String getEnvelopeFrom_Redirected() {
		return strEnvelopeFrom_Redirected;
	}

	public String[] getEnvelopeTo_Orginal() {
		// Returns a fresh array, so changing it does not change the recipients held by this
		// record.
		String[] s = new String[vecEnvelopeTo_Orginal.size()];
		vecEnvelopeTo_Orginal.copyInto(s);
		return s;
	}

	public String[] getEnvelopeTo_Redirected() {
		String[] s = new String[vecEnvelopeTo_Redirected.size()];
		vecEnvelopeTo_Redirected.copyInto(s);
		return s;
	}

	public boolean getExternalMail() {
		return blnExternalMail;
	}

	public String getHELO() {
		return strHELO;
	}

	public boolean getIsBounce() {
		return blnIsBounce;
	}

	public boolean getIsHubMail() {
		return blnIsHubMail;
	}

	public boolean getIsRelayMail() {
		return blnIsRelayMail;
	}

	public boolean getMailDeleted() {
		return blnMailDeleted;
	}

	public boolean getMailLocked() {
		return blnMailLocked;
	}

	public long getMailLockedTimestamp() {
		return lngMailLockedTimestamp;
	}

	public boolean getMailSent(int intRecipient) {
		// Recipients past the end of the stored flags count as not sent. Only the exact string "1"
		// means sent.
		if (intRecipient >= vecMailSent.size()) {
			return false;
		} else {
			return vecMailSent.elementAt(intRecipient).equals("1");
		}
	}

	public long getMailSize() {
		return lngMailSize;
	}

	public int getRetryCount() {
		return intRetryCount;
	}

	public String getRoutedIP() {
		return strRoutedIP;
	}

	public long getTimeFetched() {
		return lngTimeFetched;
	}

	public long getTimeNextRetry() {
		return lngTimeNextRetry;
	}

	public long getTimeReceived() {
		return lngTimeReceived;
	}

	public String getUID() {
		return strUID;
	}

	/**
	 * Resets all data members, in case you reused the same object
	 */
	public void init() {
		// Strings start empty rather than null because recordExport calls replace on them. Times
		// start at -1 for unset, and setTimeFetched relies on that.
		strEnvelopeFrom_Redirected = "";
		vecEnvelopeTo_Redirected = new VectorString();
		strUID = "";

		lngMailSize = -1;
		blnExternalMail = false;

		lngTimeReceived = -1;
		lngTimeNextRetry = -1;
		intRetryCount = 0;
		blnMailDeleted = false;
		blnMailLocked = false;
		lngMailLockedTimestamp = 0;

		lngTimeFetched = -1;

		strAccounting = "";

		blnIsRelayMail = false;
		blnIsHubMail = false;
		blnIsBounce = false;
		strRoutedIP = "";

		strEnvelopeFrom_Orginal = "";
		vecEnvelopeTo_Orginal = new VectorString();

		strHELO = "";

		vecMailSent = new VectorString();
	}

	/**
	 * Debug only
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		File fl = new File("c:/4/x");
		LineReader lr = new LineReader(new FileInputStream(fl));
		MailHeaderRecord mhr = new MailHeaderRecord();
		try {
			mhr.recordImport(lr.readln());
		} catch (Throwable ignored) {
		}
		lr.close();
	}

	public void recipientReset() {
		// Only the redirected list is cleared; original recipients and sent flags stay.
		// recordExport reads element 0, so a recipient must be added again before exporting.
		vecEnvelopeTo_Redirected = new VectorString();
	}

	/**
	 * Returns the record representation of the class data
	 */
	public String recordExport() {
		// Fields are joined by the \024 control character, in the fixed order that recordImport
		// reads back one for one. Text fields have \024 swapped for '?' so a value cannot split
		// into two tokens.
		StringBuffer strb = new StringBuffer();

		strb.append(strUID);
		strb.append(SEP);

		strb.append(strEnvelopeFrom_Redirected.replace(SEP, '?'));
		strb.append(SEP);

		// Only the first redirected recipient goes here. The full list follows at the end for
		// external or relay mail.
		strb.append(vecEnvelopeTo_Redirected.elementAt(0).replace(SEP, '?'));
		strb.append(SEP);

		strb.append(HelperFormat.lset(lngMailSize, 20, ' '));
		strb.append(SEP);

		strb.append(HelperFormat.lset(String.valueOf(blnExternalMail), 5, ' '));
		strb.append(SEP);

		strb.append(HelperFormat.lset(lngTimeReceived, 20, ' '));
		strb.append(SEP);
		strb.append(HelperFormat.lset(lngTimeNextRetry, 20, ' '));
		strb.append(SEP);
		strb.append(HelperFormat.lset(intRetryCount, 4, ' '));
		strb.append(SEP);
		strb.append(HelperFormat.lset(String.valueOf(blnMailDeleted), 5, ' '));
		strb.append(SEP);
		strb.append(HelperFormat.lset(String.valueOf(blnMailLocked), 5, ' '));
		strb.append(SEP);
		strb.append(HelperFormat.lset(lngMailLockedTimestamp, 20, ' '));
		strb.append(SEP);

		strb.append(HelperFormat.lset(lngTimeFetched, 20, ' '));
		strb.append(SEP);

		// relay mail
		strb.append(HelperFormat.lset(String.valueOf(blnIsRelayMail), 5, ' '));
		strb.append(SEP);

		// hub mail, will be moved into sub-mail in the same queue
		strb.append(HelperFormat.lset(String.valueOf(blnIsHubMail), 5, ' '));
		strb.append(SEP);

		strb.append(strAccounting.replace(SEP, '?'));
		strb.append(SEP);

		strb.append(HelperFormat.lset(String.valueOf(blnIsBounce), 5, ' '));
		strb.append(SEP);

		strb.append(strRoutedIP);
		strb.append(SEP);

		// store orginal information as well
		strb.append(strEnvelopeFrom_Orginal.replace(SEP, '?'));
		strb.append(SEP);

		// first one for compatibility (used to be a single attribute)
		strb.append(vecEnvelopeTo_Orginal.elementAt(0).replace(SEP, '?'));
		strb.append(SEP);

		strb.append(strHELO.replace(SEP, '?'));
		strb.append(SEP);

		// external or relay mail stores all of its recipients
		if (blnExternalMail || blnIsRelayMail) {
			strb.append(vecEnvelopeTo_Redirected.size());
			strb.append(SEP);
			for (int i = 0; i < vecEnvelopeTo_Redirected.size(); i++) {
				strb.append(vecEnvelopeTo_Orginal.elementAt(i));
				strb.append(SEP);
				strb.append(vecEnvelopeTo_Redirected.elementAt(i));
				strb.append(SEP);
				strb.append(getMailSent(i) ? "1" : "0"); // sent flag
				strb.append(SEP);
			}
		}

		return strb.toString();
	}

	/**
	 * Sets the record data from its record representation
	 * @param str token separated record
	 */
	public void recordImport(String str) {
		// init runs after the tokenizer is set up and before any field is read, so nothing from a
		// previously imported record survives when the object is reused.
		initTokenizer(str);
		init();

		strUID = nextToken();
		strEnvelopeFrom_Redirected = nextToken();
		vecEnvelopeTo_Redirected.addElement(nextToken());
		lngMailSize = nextTokenLong();
		blnExternalMail = nextTokenBoolean();
		lngTimeReceived = nextTokenLong();
		lngTimeNextRetry = nextTokenLong();
		intRetryCount = nextTokenInteger();
		blnMailDeleted = nextTokenBoolean();
		blnMailLocked = nextTokenBoolean();
		lngMailLockedTimestamp = nextTokenLong();

		// Either way the fetched time ends up positive. As a result, setTimeFetched ignores later
		// calls for any imported record.
		lngTimeFetched = TimeFactory.getTime(); // default (NOW) in case of upgrade
		try {
			lngTimeFetched = nextTokenLong();
		} catch (Throwable ignored) {
		}

		// Fields up to the bounce flag are read without a hasMoreTokens check, so every record
		// must contain them.
		blnIsRelayMail = nextTokenBoolean();

		blnIsHubMail = nextTokenBoolean();

		strAccounting = nextToken();

		blnIsBounce = nextTokenBoolean();

		// if you upgrade from an older version we don't have the IP yet for this mail
		if (hasMoreTokens()) {
			strRoutedIP = nextToken();
		}

		// Original sender, first original recipient and HELO are read as a group. If they are
		// absent, they keep the empty values from init.
		if (hasMoreTokens()) {
			strEnvelopeFrom_Orginal = nextToken();
			vecEnvelopeTo_Orginal.addElement(nextToken());
			strHELO = nextToken();
		}

		// The table is parsed only when the flags say external or relay, matching recordExport. It
		// repeats the first recipients read above, so those are dropped to avoid duplicates.
		if (hasMoreTokens() && (blnExternalMail || blnIsRelayMail)) {
			// A non-numeric count throws NumberFormatException out of recordImport.
			int intCnt = Integer.parseInt(nextToken());
			// clear previous recipients
			vecEnvelopeTo_Orginal.removeAllElements();
			vecEnvelopeTo_Redirected.removeAllElements();
			for (int i = 0; i < intCnt; i++) {
				vecEnvelopeTo_Orginal.addElement(nextToken());
				vecEnvelopeTo_Redirected.addElement(nextToken());
				// Sent flags are restored as recordExport stored them.
				vecMailSent.addElement(nextToken());
			}
		}
	}

	public void setAccounting(String strAccounting) {
		this.strAccounting = strAccounting;
	}

	public void setEnvelopeFrom_Orginal(String strEnvelopeFrom_Orginal) {
		this.strEnvelopeFrom_Orginal = strEnvelopeFrom_Orginal;
	}

	public void setEnvelopeFrom_Redirected(String strEnvelopeFrom_Redirected) {
		this.strEnvelopeFrom_Redirected = strEnvelopeFrom_Redirected;
	}

	public void setExternalMail(boolean b) {
		blnExternalMail = b;
	}

	public void setHELO(String strHELO) {
		this.strHELO = strHELO;
	}

	public void setIsBounce(boolean blnIsBounce) {
		this.blnIsBounce = blnIsBounce;
	}

	public void setIsHubMail(boolean blnIsHubMail) {
		this.blnIsHubMail = blnIsHubMail;
	}

	public void setIsRelayMail(boolean blnIsRelayMail) {
		this.blnIsRelayMail = blnIsRelayMail;
	}

	public void setMailDeleted(boolean b) {
		blnMailDeleted = b;
	}

	public void setMailLocked(boolean b) {
		blnMailLocked = b;
	}

	public void setMailLockedTimestamp(long l) {
		lngMailLockedTimestamp = l;
	}

	public void setMailSent(int intRecipient) {
		// Pads with "0" up to the index. For example, setMailSent(2) on an empty list gives "0",
		// "0", "1".
		while (vecMailSent.size() <= intRecipient) {
			vecMailSent.addElement("0");
		}
		vecMailSent.setElementAt("1", intRecipient);
	}

	public void setMailSize(long lngMailSize) {
		this.lngMailSize = lngMailSize;
	}

	public void setRetryCount(int intRetryCount) {
		this.intRetryCount = intRetryCount;
	}

	public void setRoutedIP(String strRoutedIP) {
		this.strRoutedIP = strRoutedIP;
	}

	public void setTimeFetched(long lngTimeFetched) {
		// Only the first value is kept. init sets -1, and any later call is ignored once a
		// positive time is stored.
		if (this.lngTimeFetched < 1) {
			this.lngTimeFetched = lngTimeFetched;
		}
	}

	public void setTimeNextRetry(long lngTimeNextRetry) {
		this.lngTimeNextRetry = lngTimeNextRetry;
	}

	public void setTimeReceived(long lngTimeReceived) {
		this.lngTimeReceived = lngTimeReceived;
	}

	public void setUID(String strUID) {
		this.strUID = strUID;
	}

	public String toString() {
		StringBuffer strbTmp = new StringBuffer();
		String[] strReceivers = getEnvelopeTo_Redirected();
		// full receiver names
		for (int i = 0; i < strReceivers.length; i++) {
			strbTmp.append(strReceivers[i]);
			strbTmp.append(",");
		}
		// Drops the trailing comma after the last recipient.
		if (strbTmp.length() > 1) {
			strbTmp.setLength(strbTmp.length() - 1);
		}

		// String.valueOf prints a null sender as "null" instead of throwing.
		return (new StringBuffer(String.valueOf(getEnvelopeFrom_Redirected()))).append(" -> ").append(strbTmp.toString())
				.append(getIsRelayMail() ? " (relay)" : "").toString();
	}
}
