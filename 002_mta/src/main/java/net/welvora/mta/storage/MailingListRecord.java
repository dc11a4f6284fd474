/*
 * Holds a mailing list's name, owners, moderation flag, commands and subscribers, and turns them
 * to and from line-based key=value text. recordExport writes one line per key, joining owners and
 * commands with commas and giving each subscriber its own line; recordImport reads such lines
 * back. The name, owner and subscriber setters lowercase each value, cut it to 129 characters and
 * validate it with validateRFC822_User before accepting it, while recordImport stores values
 * without that check.
 */
package net.welvora.mta.storage;

import de.norvania.util.HelperValidate;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Vector;

import net.welvora.mta.util.Helper;

public class MailingListRecord extends StorageRecord implements Serializable {

	/**
	 * init assigns this array itself, not a copy, to strCommands.
	 */
	public static final String[] COMMANDS = new String[]{ // 
			"help", // 
					"subscribe", // 
					"unsubscribe" };

	/** list name ("mamba") */
	private String strName = null;
	/** list owner ("mamba-owner") */
	private String[] strOwner = null;
	/** list is moderated */
	private boolean blnModerated = true;
	/** list commands */
	private String[] strCommands = null;
	/** subscriber addresses */
	private String[] strSubscriber = null;

	public MailingListRecord() {
		init();
	}

	/**
	 * Gets the list commands
	 */
	public String[] getCommands() {
		return strCommands;
	}

	public String getName() {
		return strName;
	}

	/**
	 * The collection can be joined by commas to return the mailing list as member
	 */
	public String[] getOwner() {
		return strOwner;
	}

	/**
	 * may return an emtpy String[]
	 */
	public String[] getSubscribers() {
		return strSubscriber;
	}

	/**
	 * Leaves every array non-null, which recordExport relies on; a new record exports one empty
	 * owner and no subscriber lines.
	 */
	public void init() {
		strName = "";
		strOwner = new String[] { "" }; // 0 element owner is not allowed, string[] {""} is allowed though
		blnModerated = true;
		strCommands = COMMANDS;

		strSubscriber = new String[0];
	}

	public boolean isModerated() {
		return blnModerated;
	}

	/**
	 * Record is line based, key=value
	 */
	public String recordExport() {
		StringBuffer strb = new StringBuffer();

		// readLine in recordImport accepts \n, \r or \r\n, so text exported on any platform reads
		// back.
		String LF = System.getProperty("line.separator");

		strb.append("name=");
		strb.append(strName);
		strb.append(LF);

		strb.append("owner=");
		for (int i = 0; i < strOwner.length; i++) {
			strb.append(strOwner[i]);
			// Commas go only between entries, so {"a","b"} gives owner=a,b.
			if (i < strOwner.length - 1) {
				strb.append(",");
			}
		}
		strb.append(LF);

		strb.append("moderated=");
		strb.append(blnModerated ? "1" : "0");
		strb.append(LF);

		// The blank line trims to an empty key on import, which matches no key and is skipped.
		strb.append(LF);

		strb.append("commands=");
		for (int i = 0; i < strCommands.length; i++) {
			strb.append(strCommands[i]);
			if (i < strCommands.length - 1) {
				strb.append(",");
			}
		}
		strb.append(LF);

		for (int i = 0; i < strSubscriber.length; i++) {
			strb.append("subscriber=");
			strb.append(strSubscriber[i]);
			strb.append(LF);
		}

		return strb.toString();
	}

	/**
	 * Record is line based, key=value
	 */
	public void recordImport(String str) {
		// init is not called, so keys missing from the text keep their earlier values, except
		// subscribers, which are always replaced.
		try {
			String strKey = null;
			String strData = null;
			int pp;

			Vector vecSubscriber = new Vector(50, 25);

			BufferedReader br = new BufferedReader(new StringReader(str));
			String strBuffer = null;
			while ((strBuffer = br.readLine()) != null) {
				// After trimming, lines starting with # or ; are comments.
				strBuffer = strBuffer.trim();
				// ignore comments
				if (strBuffer.startsWith("#") || strBuffer.startsWith(";")) {
					continue;
				}

				pp = strBuffer.indexOf("=");
				strKey = null;
				strData = null;
				// pp > 0 requires a non-empty key, so "=x" becomes the key "=x" and is ignored; a
				// line without "=" gets empty data, so a bare "subscriber" line adds "".
				if (pp > 0) {
					strKey = strBuffer.substring(0, pp).trim().toLowerCase();
					strData = strBuffer.substring(pp + 1).trim();
				} else {
					strKey = strBuffer.toLowerCase();
					strData = "";
				}

				// -----------------------------------------------------
				if (strKey.equals("name")) {
					// Repeated name, owner, moderated or commands lines overwrite earlier ones; only
					// subscriber lines accumulate.
					strName = strData;
					continue;
				}

				// -----------------------------------------------------
				if (strKey.equals("owner")) {
					// owner=a,b hands "a;b" to conv_string2array.
					strOwner = StorageRecord.conv_string2array(strData.replace(',', ';'));
					continue;
				}

				// -----------------------------------------------------
				if (strKey.equals("moderated")) {
					// Only exactly "1" means moderated; "true" or an empty value gives false.
					blnModerated = strData.equals("1");
					continue;
				}

				// -----------------------------------------------------
				if (strKey.equals("commands")) {
					strCommands = StorageRecord.conv_string2array(strData.replace(',', ';'));
					continue;
				}

				// -----------------------------------------------------
				if (strKey.equals("subscriber")) {
					vecSubscriber.addElement(strData);
				}
			} // while

			// With no subscriber lines the result is an empty array, never null.
			strSubscriber = new String[vecSubscriber.size()];
			vecSubscriber.copyInto(strSubscriber);

		} catch (Throwable t) {
			// Fields set before the failure stay set; only the text of t is kept in the new
			// exception.
			throw new RuntimeException(t.toString());
		}
	}

	public void setCommands(String[] strCommands) {
		this.strCommands = strCommands;
	}

	// -------------------------------------------------------
	public void setModerated(boolean blnModerated) {
		this.blnModerated = blnModerated;
	}

	// -------------------------------------------------------
	public void setName(String strName) {
		// The value validateRFC822_User returns is what gets stored; a null strName fails with
		// NullPointerException at toLowerCase.
		String strTmp = Helper.limit(strName.toLowerCase(), 129);

		strTmp = HelperValidate.validateRFC822_User(strTmp);
		if (strTmp == null) {
			throw new IllegalArgumentException(strName + " is not a valid user name");
		}

		this.strName = strTmp;
	}

	// -------------------------------------------------------
	public void setOwner(String[] strOwner) {
		// Results go into a new array, so if any entry fails, the previous owners stay unchanged.
		String[] strNewOwner = new String[strOwner.length];
		for (int i = 0; i < strOwner.length; i++) {
			String strTmp = Helper.limit(strOwner[i].toLowerCase(), 129);
			strTmp = HelperValidate.validateRFC822_User(strTmp);
			if (strTmp == null) {
				throw new IllegalArgumentException(strOwner[i] + " is not a valid user name");
			} else
			// string may be edited above
			{
				strNewOwner[i] = strTmp;
			}
		}
		this.strOwner = strNewOwner;
	}

	/**
	 * Sets this.strSubscriber to a copy of the given array!
	 * 
	 */
	public void setSubscribers(String[] strSubscriber) {
		// just test the given ones if they are valid
		for (int i = 0; i < strSubscriber.length; i++) {
			// The lowercased, limited form is used only for the check; the copy below keeps each
			// string as given.
			String strTmp = Helper.limit(strSubscriber[i].toLowerCase(), 129);
			strTmp = HelperValidate.validateRFC822_User(strTmp);
			if (strTmp == null) {
				throw new IllegalArgumentException(strSubscriber[i] + " is not a valid user name");
			}
		}

		this.strSubscriber = new String[strSubscriber.length];
		for (int i = 0; i < strSubscriber.length; i++) {
			this.strSubscriber[i] = strSubscriber[i];
		}
	}

	/**
	 * Returns the list name, which is "" after init.
	 */
	public String toString() {
		return this.getName();
	}
}
