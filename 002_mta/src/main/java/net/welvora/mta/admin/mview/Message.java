/*
 * Holds one message's header fields for the message viewer and renders it as a list line. The line
 * is a two-character deletion marker followed by whichever field the static intSorting selects, or
 * a bracketed placeholder when that field is empty. In the resolve mode it also looks up and
 * caches the host name for the originating IP.
 */
package net.welvora.mta.admin.mview;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Message implements SortOrder
{

	//	------------------------------------------------------------
	//	Variables

	long lngSize;
	/**
	 * Every string field starts out empty rather than null, so the length checks in toString work
	 * on a fresh instance.
	 */
	String strUIDL = "",
			strEnvelopeFrom = "",
			strEnvelopeTo = "",
			strFromAddress = "",
			strToAddress = "",
			strSubject = "",
			strOrginatingIP = "",
			strOrginatingHost = "";

	StringBuffer strbHeader = new StringBuffer ();

	boolean blnDeleted = false;

	/**
	 * Static, so one sort mode applies to every Message; values come from SortOrder, and any other
	 * value leaves only the marker in the line.
	 */
	static int intSorting = 0;

	//	------------------------------------------------------------
	//	Methods

	public String toString ()
	{
		StringBuffer strb = new StringBuffer ();

		//	Markierung als zu loeschen
		strb.append ( blnDeleted ? "- " : "  " );

		//	Display-Name nach Sortierung
		switch ( intSorting )
		{
			case SORT_BY_UIDL :
				strb.append ( strUIDL.length () > 0 ? strUIDL : "[No UIDL found]" );
				break;
			case SORT_BY_ENVELOPE_FROM :
				strb.append ( strEnvelopeFrom.length () > 0 ? strEnvelopeFrom : "[No 'X-Envelope-From:' found]" );
				break;
			case SORT_BY_ENVELOPE_TO :
				strb.append ( strEnvelopeTo.length () > 0 ? strEnvelopeTo : "[No 'X-Envelope-To:' found]" );
				break;
			case SORT_BY_HEADER_FROM_ADDRESS :
				strb.append ( strFromAddress.length () > 0 ? strFromAddress : "[No 'From:' found]" );
				break;
			case SORT_BY_HEADER_TO_ADDRESS :
				strb.append ( strToAddress.length () > 0 ? strToAddress : "[No 'To:' found]" );
				break;
			case SORT_BY_SIZE :
				strb.append ( lngSize );
				break;
			case SORT_BY_SUBJECT :
				strb.append ( strSubject.length () > 0 ? strSubject : "[No 'Subject:' found]" );
				break;
			case SORT_BY_ORGINATING_IP :
				strb.append ( strOrginatingIP.length () > 0 ? strOrginatingIP : "[No 'X-Routed-IP:' found]" );
				break;
			case SORT_BY_ORGINATING_IP_RESOLVE :
				if ( strOrginatingIP.length () == 0 )
					strb.append ( "[No 'X-Routed-IP:' found]" );
				else
				{
					//	IP
					strb.append ( strOrginatingIP );
					strb.append ( "                " );
					strb.setLength ( 18 );

					strb.append ( " / " );

					//	Host
					if ( strOrginatingHost.length () == 0 )
					{
						try
						{
							// The reverse lookup runs during display, and its result is kept so
							// later calls skip it. On UnknownHostException the IP itself is
							// stored, so the lookup is not retried.
							strOrginatingHost = InetAddress.getByName ( strOrginatingIP ).getHostName ();
						}
						catch ( UnknownHostException e )
						{
							strOrginatingHost = strOrginatingIP;
						}
					}

					strb.append ( strOrginatingHost );
				}
				break;
		}

		return strb.toString ();
	}
}
