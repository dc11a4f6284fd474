/*
 * Holds one accounting line (a type code, a key and the bytes received and sent) and turns it into
 * the fixed-width text that toString writes and parse reads back.
 */
package net.welvora.mta.storage;

import java.io.Serializable;

import net.welvora.mta.util.Helper;

public class AccountingRecord implements Serializable
{
	/**
	 * One type char, comma, 129-column key, comma, 11-column received count, comma, 11-column sent
	 * count and CRLF give 1+1+129+1+11+1+11+2 = 157.
	 */
	public static final int    ACC_LENGTH    = 157;
	public static final String ACC_SEPARATOR = ",";
	public static final String ACC_INTERN    = "I";
	public static final String ACC_POLL      = "P";
	public static final String ACC_RELAY     = "R";
	public static final String ACC_FETCH     = "F";
	public String strType;
	public String strKey;
	public long   lngBytesReceived;
	public long   lngBytesSent;
	
	public AccountingRecord()
	{
		this.strType          = "";
		this.strKey           = "";
		this.lngBytesReceived = 0;
		this.lngBytesSent     = 0;
	}

	public AccountingRecord( String strType, String strKey, long lngBytesReceived, long lngBytesSent )
	{
		this.strType          = strType;
		this.strKey           = strKey;
		this.lngBytesReceived = lngBytesReceived;
		this.lngBytesSent     = lngBytesSent;
	}

	/**
	 * Expects a toString line with a one-character type; a line under 155 characters makes
	 * substring throw, and a non-numeric count makes Long.parseLong throw.
	 */
	public void parse( String strRecord )
	{
		// FIXED-WIDTH COLUMNS AS WRITTEN BY toString()
		strType = strRecord.substring( 0, 1 ).trim();
		strKey  = strRecord.substring( 2, 131 ).trim();
		
		// Columns 132 to 142 hold the space-padded received count, which is trimmed before
		// parsing.
		String strValue = strRecord.substring( 132, 143 ).trim();
		lngBytesReceived = Long.parseLong( strValue );

		strValue = strRecord.substring( 144, 155 ).trim();
		lngBytesSent = Long.parseLong( strValue );
	}

	public String toString()
	{
		StringBuffer strb = new StringBuffer();
		
		strb.append( strType );
		strb.append( ACC_SEPARATOR );
		strb.append( Helper.lset( strKey, 129, ' ' ) );
		strb.append( ACC_SEPARATOR );
		strb.append( Helper.rset( lngBytesReceived, 11, ' ' ) );
		strb.append( ACC_SEPARATOR );
		strb.append( Helper.rset( lngBytesSent, 11, ' ' ) );		
		strb.append( "\r\n" );
		
		return( strb.toString() );
	}
}
