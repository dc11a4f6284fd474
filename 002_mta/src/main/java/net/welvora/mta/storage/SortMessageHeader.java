package net.welvora.mta.storage;

import de.norvania.sort.Comparator;
import de.norvania.util.HelperExtract;

/**
 * Sorts mail headers: local mail first, then by recipient domain, recipient user and receive time
 */
public class SortMessageHeader implements Comparator {
	/**
	 * Two Values are to be compared
	 * @param o1 the value to compare
	 * @param o2 the value to compare
	 * @return zero if the sort keys are equal, less than zero if o1 sorts before o2, greater than zero otherwise
	 */
	public int compare(Object o1, Object o2) {
		// The key is "A" for local or "Z" for external mail, then the recipient domain, the user
		// and the receive time in hex, compared with String.compareTo. Domain and user each end in
		// \000, so a domain that is a prefix of another sorts before it. Both objects must be
		// MailHeaderRecord with at least one redirected recipient. Otherwise ClassCastException or
		// ArrayIndexOutOfBoundsException follows.
		MailHeaderRecord mhr1 = (MailHeaderRecord) o1;
		MailHeaderRecord mhr2 = (MailHeaderRecord) o2;
		String strKey1 = mhr1.getExternalMail() ? "Z" : "A";
		strKey1 = new StringBuffer(String.valueOf(strKey1)).append(
				HelperExtract.splitUserName_getDomain(mhr1.getEnvelopeTo_Redirected()[0])).append("\000").toString();
		strKey1 = new StringBuffer(String.valueOf(strKey1)).append(
				HelperExtract.splitUserName_getUser(mhr1.getEnvelopeTo_Redirected()[0])).append("\000").toString();
		strKey1 = new StringBuffer(String.valueOf(strKey1)).append(Long.toHexString(mhr1.getTimeReceived())).toString();

		String strKey2 = mhr2.getExternalMail() ? "Z" : "A";
		strKey2 = new StringBuffer(String.valueOf(strKey2)).append(
				HelperExtract.splitUserName_getDomain(mhr2.getEnvelopeTo_Redirected()[0])).append("\000").toString();
		strKey2 = new StringBuffer(String.valueOf(strKey2)).append(
				HelperExtract.splitUserName_getUser(mhr2.getEnvelopeTo_Redirected()[0])).append("\000").toString();
		strKey2 = new StringBuffer(String.valueOf(strKey2)).append(Long.toHexString(mhr2.getTimeReceived())).toString();

		return strKey1.compareTo(strKey2);
	}
}
