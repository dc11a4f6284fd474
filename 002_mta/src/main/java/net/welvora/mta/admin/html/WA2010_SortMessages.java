/*
 * Orders MailHeaderRecord objects by building a '#'-joined key for each and comparing the two keys
 * as plain strings. The key parts, in order, are the external-mail flag, the first redirected
 * recipient's domain, that recipient's user, then the received date and time.
 */
package net.welvora.mta.admin.html;

import de.norvania.sort.Comparator;
import de.norvania.util.HelperDT;
import de.norvania.util.HelperExtract;

import java.util.Date;

import net.welvora.mta.storage.MailHeaderRecord;

public class WA2010_SortMessages implements Comparator
{

	//	------------------------------------------------------------
	//	Methods

	public int compare ( Object obj1, Object obj2 )
	{
		MailHeaderRecord mhr1 = (MailHeaderRecord) obj1;
		Date dat1 = new Date ( mhr1.getTimeReceived () );
		StringBuffer strb1 = new StringBuffer ();
		strb1.append ( mhr1.getExternalMail () ? "1" : "0" );
		strb1.append ( "#" );
		// Only the first redirected envelope recipient counts, so an empty recipient array throws
		// ArrayIndexOutOfBoundsException here.
		strb1.append ( HelperExtract.splitUserName_getDomain ( mhr1.getEnvelopeTo_Redirected () [0] ) );
		strb1.append ( "#" );
		strb1.append ( HelperExtract.splitUserName_getUser ( mhr1.getEnvelopeTo_Redirected () [0] ) );
		strb1.append ( "#" );
		strb1.append ( HelperDT.getYYYYMMDD ( dat1 ) );
		strb1.append ( "#" );
		strb1.append ( HelperDT.getHHMMSS ( dat1 ) );

		MailHeaderRecord mhr2 = (MailHeaderRecord) obj2;
		Date dat2 = new Date ( mhr2.getTimeReceived () );
		StringBuffer strb2 = new StringBuffer ();
		strb2.append ( mhr2.getExternalMail () ? "1" : "0" );
		strb2.append ( "#" );
		strb2.append ( HelperExtract.splitUserName_getDomain ( mhr2.getEnvelopeTo_Redirected () [0] ) );
		strb2.append ( "#" );
		strb2.append ( HelperExtract.splitUserName_getUser ( mhr2.getEnvelopeTo_Redirected()[0] ) );
		strb2.append ( "#" );
		strb2.append ( HelperDT.getYYYYMMDD ( dat2 ) );
		strb2.append ( "#" );
		strb2.append ( HelperDT.getHHMMSS ( dat2 ) );

		// The flag comes first in the key, so every record whose external-mail flag is false ("0")
		// sorts before any record where it is true ("1"). Both keys are rebuilt on every
		// comparison.
		return strb1.toString ().compareTo ( strb2.toString () );
	}
}
