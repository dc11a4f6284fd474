/*
 * Describes one mailbox to poll: the remote user, host and password, the local user to deliver to
 * and a poll interval in seconds. recordExport writes the five values as SEP-separated tokens and
 * recordImport reads them back in the same order; equals compares all five.
 */
package net.welvora.mta.storage;

import java.io.Serializable;

public class FetchmailRecord extends StorageRecord implements Serializable
{
	public static final String KEYDATA_APPL_RECORD = "FETCHMAIL_RECORD";

	private String strUserFrom     = null;
	private String strHost         = null;
	private String strPassword     = null;
	private String strUserTo       = null;
	private int    intPollFrequency = 0;

  public FetchmailRecord()
  {
    init();
  }
	
	/**
	 * Compares field by field with String.equals; a null field in the argument would throw, but
	 * init and the setters never store null.
	 */
	public boolean equals( Object obj )
	{
		if( !( obj instanceof FetchmailRecord ) ) {
			return( false );
		}
		FetchmailRecord fm = ( FetchmailRecord ) obj;
		
		if( !fm.strUserFrom.equals( strUserFrom ) ) {
			return( false );
		}
		if( !fm.strHost.equals( strHost ) ) {
			return( false );
		}
		if( !fm.strPassword.equals( strPassword ) ) {
			return( false );
		}
		if( !fm.strUserTo.equals( strUserTo ) ) {
			return( false );
		}
		if( fm.intPollFrequency != intPollFrequency ) {
			return( false );
		}
		return( true );
	}

  public String getHost()
  {
    return( strHost );
  }

	public String getPassword()
	{
		return( strPassword );
	}

  public int getPollFrequency()
  {
    return( intPollFrequency );
  }

  public String getUserFrom()
  {
    return( strUserFrom );
  }

	public String getUserTo()
	{
		return( strUserTo );
	}

  public void init()
  {
    this.strUserFrom       = "";
    this.strHost           = "";
    this.strPassword       = "";
    this.strUserTo         = "";
    // Default poll interval, which toString reports in seconds, e.g. "user 120 sec interval".
    this.intPollFrequency  = 120;
  }
	
	public String recordExport()
	{
		StringBuffer strb = new StringBuffer();
		
		strb.append( strUserFrom );
		strb.append( SEP );
		strb.append( strHost );
		strb.append( SEP );
		strb.append( strPassword );
		strb.append( SEP );
		strb.append( strUserTo );
		strb.append( SEP );
		strb.append( intPollFrequency );
		strb.append( SEP );

		return( strb.toString() );
	}
	
	/**
	 * There are no optional fields: the record must hold all five tokens in export order.
	 */
	public void recordImport( String strRecord )
	{
		initTokenizer( strRecord );
		
		this.strUserFrom      = nextToken();
		this.strHost          = nextToken();
		this.strPassword      = nextToken();
		this.strUserTo        = nextToken();
		this.intPollFrequency = nextTokenInteger();
	}

	public void setHost( String strValue )
	{
		this.strHost = strValue.toLowerCase().trim();
	}

	/**
	 * Only trimmed, so the password keeps its case, while the user and host setters also
	 * lowercase.
	 */
	public void setPassword( String strValue )
	{
		this.strPassword = strValue.trim();
	}

	public void setPollFrequency( int intValue )
	{
		this.intPollFrequency = intValue;
	}

	/**
	 * Lowercased and trimmed, so " Bob@Host " and "bob@host" store the same value and compare
	 * equal in equals.
	 */
	public void setUserFrom( String strValue )
	{
		this.strUserFrom = strValue.toLowerCase().trim();
	}

	public void setUserTo( String strValue )
	{
		this.strUserTo = strValue.toLowerCase().trim();
	}
	
	public String toString()
	{
		return( getUserFrom() + " " + getPollFrequency() + " sec interval" );
	}
}
