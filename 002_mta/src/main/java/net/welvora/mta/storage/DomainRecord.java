/*
 * Holds the settings of one mail domain (protocol switches, session timeout, allowed networks,
 * catch-all address, memo, AV scan flag, quotas, alias) and serialises them as SEP-separated
 * tokens through the tokenizer helpers inherited from StorageRecord. recordExport writes every
 * field in a fixed order that includes placeholder columns. recordImport must read that same
 * order, and it treats the later groups as optional so shorter records still load. Setters
 * lowercase, shorten or validate text before storing it.
 */
package net.welvora.mta.storage;

import de.norvania.util.HelperValidate;
import de.norvania.util.IP_Network;

import java.io.Serializable;

import net.welvora.mta.util.Helper;

public class DomainRecord extends StorageRecord implements Serializable
{
	private String       strDomainName      = null;
	private boolean      blnEnable_POP3     = false;
	private boolean      blnEnable_SMTP     = false;
	private boolean      blnSMTP_after_POP3 = false;
  private int          intSessionTimeout  = -1;
  private IP_Network[] ipNetwork          = null;
  private String       strCatchAll        = null;
  private String       strMemo            = null;
	private boolean      blnAVScan          = false;
	private int          intQuota_Days;
	private int          intQuota_Mails;
	private int          intQuota_MB;
  private String       strDomainAlias     = null;

  /**
   * Field initialisers run first, then init overwrites them with the working defaults.
   */
  public DomainRecord()
  {
    init();
  }

	public boolean getAVScan()
	{
		return( blnAVScan );
	}

  public String getCatchAll()
  {
		return( strCatchAll );
  }

	public String getDomainAlias()
	{
		return( strDomainAlias );
	}

  public String getDomainName()
  {
    return( strDomainName );
  }

  public boolean getEnable_POP3()
  {
    return( blnEnable_POP3 );
  }

  public boolean getEnable_SMTP()
  {
    return( blnEnable_SMTP );
  }

  public IP_Network[] getIP_Networks()
  {
    return( ipNetwork );
  }

  public String getMemo()
  {
		return( strMemo );
  }

	public int getQuota_Days()
	{
		return( intQuota_Days );
	}

	public int getQuota_Mails()
	{
		return( intQuota_Mails );
	}

	public int getQuota_MB()
	{
		return( intQuota_MB );
	}

  public int getSessionTimeout()
  {
    return( intSessionTimeout );
  }

  public boolean getSMTP_after_POP3()
  {
    return( blnSMTP_after_POP3 );
  }

  /**
   * Sets the defaults: both protocols and SMTP after POP3 enabled, a 30 second timeout, no
   * networks, empty strings and zero quotas; blnAVScan is not touched, so a new record keeps its
   * field default of false.
   */
  public void init()
  {
    this.strDomainName      = "";
    this.blnEnable_POP3     = true;
    this.blnEnable_SMTP     = true;
    this.blnSMTP_after_POP3 = true;
    this.intSessionTimeout  = 30;
    this.ipNetwork          = new IP_Network[ 0 ];
    this.strCatchAll        = "";
    this.strMemo            = "";
		this.intQuota_Days      = 0;
		this.intQuota_Mails     = 0;
		this.intQuota_MB        = 0;
		this.strDomainAlias     = "";
  }
	
	public String recordExport()
	{
		StringBuffer strb = new StringBuffer();
		
		strb.append( strDomainName );
		strb.append( SEP );
		strb.append( blnEnable_POP3 );
		strb.append( SEP );
		strb.append( blnEnable_SMTP );
		strb.append( SEP );
		strb.append( blnSMTP_after_POP3 );
		strb.append( SEP );
		strb.append( intSessionTimeout );
		strb.append( SEP );
		// The placeholder columns here and below keep later fields at the positions recordImport
		// expects; removing one shifts every following token.
		strb.append( StorageRecord.conv_networks2string( ipNetwork ) );
		strb.append( SEP );
		strb.append( "" ); // DUMMY
		strb.append( SEP );
		strb.append( strCatchAll );
		strb.append( SEP );
		strb.append( strMemo );
		strb.append( SEP );
		strb.append( blnAVScan );
		strb.append( SEP );
		strb.append( 0 ); // DUMMY
		strb.append( SEP );
		strb.append( "" ); // DUMMY
		strb.append( SEP );
		strb.append( "" ); // DUMMY
		strb.append( SEP );
		strb.append( 0 ); // DUMMY
		strb.append( SEP );
		strb.append( 0 ); // DUMMY
		strb.append( SEP );
		strb.append( 0 ); // DUMMY
		strb.append( SEP );
		strb.append( "" ); // DUMMY
		strb.append( SEP );
		strb.append( 0 ); // DUMMY
		strb.append( SEP );
		strb.append( 0 ); // DUMMY
		strb.append( SEP );
		strb.append( intQuota_Days );
		strb.append( SEP );
		strb.append( intQuota_Mails );
		strb.append( SEP );
		strb.append( intQuota_MB );
		strb.append( SEP );
		strb.append( strDomainAlias );
		strb.append( SEP );

		return( strb.toString() );
	}
		
	public void recordImport( String strRecord )
	{
		initTokenizer( strRecord );
		
	  strDomainName      = nextToken();
	  blnEnable_POP3     = nextTokenBoolean();
	  blnEnable_SMTP     = nextTokenBoolean();
	  blnSMTP_after_POP3 = nextTokenBoolean();
	  intSessionTimeout  = nextTokenInteger();
	  ipNetwork          = StorageRecord.conv_string2networks( nextToken() );
		// The token after the networks is a placeholder, read only to keep the positions aligned.
		nextToken(); // DUMMY
	  strCatchAll        = nextToken();
	  strMemo            = nextToken();
		
		// ----- OPTIONAL FIELDS, MISSING IN SHORTER RECORDS
		if( hasMoreTokens() ) {
			// An absent flag leaves the value already held, which is false for a fresh record.
			blnAVScan = nextTokenBoolean();
		}
		
		if( hasMoreTokens() ) {
			// Nine placeholder tokens come before the three quotas; any failure, such as a
			// non-numeric token, is swallowed, and quotas not yet read keep their previous values
			// (0 after init).
			try {
				nextTokenInteger(); // DUMMY
				nextToken();        // DUMMY
				nextToken();        // DUMMY
				nextTokenInteger(); // DUMMY
				nextTokenInteger(); // DUMMY
				nextTokenInteger(); // DUMMY
				nextToken();        // DUMMY
				nextTokenInteger(); // DUMMY
				nextTokenInteger(); // DUMMY
				intQuota_Days = nextTokenInteger();
				intQuota_Mails = nextTokenInteger();
				intQuota_MB = nextTokenInteger();
			} catch( Throwable ex ) {
				// IGNORE
			}
		}
		
		if( hasMoreTokens() ) {
			strDomainAlias = nextToken();
		}
	}
	
	public void setAVScan( boolean blnValue )
	{
	  this.blnAVScan = blnValue;
	}

  /**
   * Lowercased and shortened by Helper.limit to 129 characters; a null value throws
   * NullPointerException from toLowerCase.
   */
  public void setCatchAll( String strValue )
  {
		this.strCatchAll = Helper.limit( strValue.toLowerCase(), 129 );
  }

	/**
	 * Shortened to 64 characters but neither lowercased nor validated, unlike setDomainName.
	 */
	public void setDomainAlias( String strValue )
	{
		this.strDomainAlias = Helper.limit( strValue, 64 );
	}

  /**
   * Lowercases, limits to 64 characters and validates as an RFC 822 domain; a null validation
   * result throws IllegalArgumentException quoting the caller's original text and leaves the
   * stored name unchanged. On success the validator's return value is stored, not the input.
   */
  public void setDomainName( String strValue )
  {
		String strTmp = Helper.limit( strValue.toLowerCase(), 64 );
		strTmp = HelperValidate.validateRFC822_Domain( strTmp );
		if( strTmp == null ) {
			throw new IllegalArgumentException( "'" + strValue + "' is not a valid domain name" );
		}
		
    this.strDomainName = strTmp;
  }

  public void setEnable_POP3( boolean blnValue )
  {
    this.blnEnable_POP3 = blnValue;
  }

  public void setEnable_SMTP( boolean blnValue )
  {
    this.blnEnable_SMTP = blnValue;
  }

	/**
	 * Stores the caller's array itself, so later changes to that array show through this record.
	 */
	public void setIP_Networks( IP_Network[] ipNetworks )
	{
		this.ipNetwork = ipNetworks;
	}

  public void setMemo( String strValue )
  {
		this.strMemo = Helper.limit( strValue, 512 );
  }

	public void setQuota_Days( int intValue )
	{
		intQuota_Days = intValue;
	}

	public void setQuota_Mails( int intValue )
	{
		intQuota_Mails = intValue;
	}

	public void setQuota_MB( int intValue )
	{
		intQuota_MB = intValue;
	}

  public void setSessionTimeout( int intSeconds )
  {
    this.intSessionTimeout = intSeconds;
  }

  public void setSMTP_after_POP3( boolean blnValue )
  {
    this.blnSMTP_after_POP3 = blnValue;
  }
	
	public String toString()
	{
		return( getDomainName() );
	}
}
