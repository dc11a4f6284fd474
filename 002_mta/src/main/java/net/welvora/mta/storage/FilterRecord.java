/*
 * Describes one relay, whitelist or blacklist entry whose mask matches a user address, a domain or
 * a network; setMask works out which kind the mask is and records it in intType. recordExport
 * writes seven SEP-separated fields and recordImport reads them in the same order, with the two
 * trailing flags optional.
 */
package net.welvora.mta.storage;

import de.norvania.util.HelperValidate;
import de.norvania.util.IP_Network;

import java.io.Serializable;

import net.welvora.mta.util.Helper;

public class FilterRecord extends StorageRecord implements Serializable
{
	public static final int FILTER_RELAY     = 1;
	public static final int FILTER_WHITELIST = 2;
	public static final int FILTER_BLACKLIST = 3;
	// ----- 
  public static final int TYPE_USER        = 1;
  public static final int TYPE_DOMAIN      = 2;
  public static final int TYPE_NETWORK     = 3;

	private int     intFilterType = 0;
  private String  strName       = null;
  private String  strMask       = null;
  private int     intType       = 0;
  private String  strMemo       = null;
  private boolean blnAVScan;
  private boolean blnRBLcheck;

  public FilterRecord()
  {
    init();
  }

	public boolean getAVScan()
	{
		return( blnAVScan );
	}

	public int getFilterType()
	{
		return( intFilterType );
	}

  public String getMask()
  {
    return( strMask );
  }

  public String getMemo()
  {
    return( strMemo );
  }

  public String getName()
  {
    return( strName );
  }

  public boolean getRBLCheck()
  {
    return( blnRBLcheck );
  }

  public int getType()
  {
    return( intType );
  }

  public void init()
  {
	  this.intFilterType = FILTER_RELAY;
    this.strName       = "";
    this.strMask       = "";
    // -1 matches none of the TYPE_ constants, marking that no mask has been set yet.
    this.intType       = -1;
    this.strMemo       = "";
    this.blnAVScan     = false;
    this.blnRBLcheck   = false;
  }

	public String recordExport()
	{
		StringBuffer strb = new StringBuffer();
		
		strb.append( intFilterType );
		strb.append( SEP );
		strb.append( strName );
		strb.append( SEP );
		strb.append( strMask );
		strb.append( SEP );
		strb.append( intType );
		strb.append( SEP );
		strb.append( strMemo );
		strb.append( SEP );
		strb.append( blnAVScan );
		strb.append( SEP );
		strb.append( blnRBLcheck );
		strb.append( SEP );

		return( strb.toString() );
	}

	public void recordImport( String strRecord )
	{
		initTokenizer( strRecord );
		
		// Integer.parseInt throws NumberFormatException on a non-numeric token instead of falling
		// back to a default.
		intFilterType = Integer.parseInt( nextToken() );
	  strName       = nextToken();
	  strMask       = nextToken();
	  intType       = Integer.parseInt( nextToken() );
	  strMemo       = nextToken();
		// Boolean.valueOf yields true only for "true" in any case; an absent flag keeps its
		// current value, which is false after init.
		if( hasMoreTokens() ) {
			blnAVScan = Boolean.valueOf( nextToken() ).booleanValue();
		}
		if( hasMoreTokens() ) {
			blnRBLcheck = Boolean.valueOf( nextToken() ).booleanValue();
		}
	}
	
	public void setAVScan( boolean blnValue )
	{
	  this.blnAVScan = blnValue;
	}
	
	public void setFilterType( int intValue )
	{
		this.intFilterType = intValue;
	}
  
  public void setMask( String strValue )
  {
    String strLower = strValue.toLowerCase();
    
    if( strLower.indexOf( "@" ) != -1 ) {
      if( HelperValidate.validateRFC822_User( strLower ) == null ) {
        throw( new IllegalArgumentException( "Not a valid username" ) );
      }
      this.strMask = strLower;
      this.intType = TYPE_USER;
    } else
    if( strLower.indexOf( "," ) != -1 ) {
      // ----- VALIDATE NETWORK,NETMASK
      try {
        // Constructed only to validate; any Throwable from it becomes an IllegalArgumentException.
        new IP_Network( strLower );
      } catch( Throwable ex ) {
        throw( new IllegalArgumentException( strLower + " is not a valid" +
          " network,netmask" ) );
      }
      this.strMask = strLower;
      this.intType = TYPE_NETWORK;
    } else {
      if( HelperValidate.validateRFC822_Domain( strLower ) == null ) {
        throw( new IllegalArgumentException( strLower + " is not a valid domain name" ) );
      }
      this.strMask = strLower;
      this.intType = TYPE_DOMAIN;
    }
  }
  
  public void setMemo( String strValue )
  {
    // The memo is shortened by Helper.limit to 512 characters.
    strMemo = Helper.limit( strValue, 512 );
  }

	public void setName( String strValue )
	{
		this.strName = strValue;
	}

  public void setRBLcheck( boolean blnValue )
  {
    this.blnRBLcheck = blnValue;
  }
	
	public String toString()
	{
		return( getName() );
	}
}
