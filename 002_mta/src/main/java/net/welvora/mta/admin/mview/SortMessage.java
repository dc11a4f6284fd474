/*
 * Compares viewer Message objects by the field that the static intSorting picks, using the same
 * SortOrder constants that Message.toString uses for display. E-mail fields are compared as
 * reversed strings, IPs and sizes numerically, and the rest as plain strings. The resolve mode
 * sorts the same way as the plain IP mode.
 */
package net.welvora.mta.admin.mview;

import com.ibm.uvm.tools.DebugSupport;

import de.norvania.sort.Comparator;
import de.norvania.util.IP_Network;

public class SortMessage implements Comparator, SortOrder
{

	//	------------------------------------------------------------
	//	Variables

	static int intSorting = SORT_BY_UIDL;

	//	------------------------------------------------------------
	//	Methods

	private int cmpEMail ( String strEMail1, String strEMail2 )
	{
		String strAdr1 = new StringBuffer ( strEMail1 ).reverse ().toString ();
		String strAdr2 = new StringBuffer ( strEMail2 ).reverse ().toString ();

		return strAdr1.compareTo ( strAdr2 );
	}

	private int cmpIP ( String strIP1, String strIP2 )
	{
		try
		{
			if ( strIP1.length () == 0 )
				strIP1 = "0.0.0.0";
			if ( strIP2.length () == 0 )
				strIP2 = "0.0.0.0";

			long lngIP1 = IP_Network.stringToLong ( strIP1 );
			long lngIP2 = IP_Network.stringToLong ( strIP2 );

			if ( lngIP1 == lngIP2 )
				return 0;

			return lngIP1 < lngIP2 ? -1 : 1;
		}
		catch ( Throwable e )
		{
			// If conversion fails, DebugSupport.halt is called and the pair counts as equal.
			DebugSupport.halt ();
		}

		return 0;
	}

	public int compare ( Object obj1, Object obj2 )
	{
		Message msg1 = (Message) obj1;
		Message msg2 = (Message) obj2;

		switch ( intSorting )
		{
			case SORT_BY_UIDL :
				return msg1.strUIDL.compareTo ( msg2.strUIDL );
			case SORT_BY_ENVELOPE_FROM :	//	Envelope: Von (sortiert nach Domain, Benutzername, Empfaenger)
				return cmpEMail ( msg1.strEnvelopeFrom, msg2.strEnvelopeFrom );
			case SORT_BY_ENVELOPE_TO :		//	Envelope: Nach (sortiert nach Domain, Benutzername, Empfaenger)
				return cmpEMail ( msg1.strEnvelopeTo, msg2.strEnvelopeTo );
			case SORT_BY_HEADER_FROM_ADDRESS :	//	Header: Von (sortiert nach Domain, Benutzername, Empfaenger)
				return cmpEMail ( msg1.strFromAddress, msg2.strFromAddress );
			case SORT_BY_HEADER_TO_ADDRESS :	//	Header: Nach (sortiert nach Domain, Benutzername, Empfaenger)
				return cmpEMail ( msg1.strToAddress, msg2.strToAddress );
			case SORT_BY_SUBJECT :
				return msg1.strSubject.compareTo ( msg2.strSubject );
			case SORT_BY_SIZE :
				if ( msg1.lngSize == msg2.lngSize )
					return 0;
				return msg1.lngSize < msg2.lngSize ? -1 : 1;
			case SORT_BY_ORGINATING_IP :
			case SORT_BY_ORGINATING_IP_RESOLVE :
				return cmpIP ( msg1.strOrginatingIP, msg2.strOrginatingIP );
			// Any unknown mode falls back to a plain, unreversed string comparison of the envelope
			// recipients.
			default :
				return msg1.strEnvelopeTo.compareTo ( msg2.strEnvelopeTo );
		}
	}
}
