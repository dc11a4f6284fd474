/*
 * Holds licence limits and holder text, starting from evaluation defaults and replacing them with
 * a record decoded from the key file when that file exists in the working directory. recordExport
 * and recordImport share one token order that includes two placeholder flags; toString shows the
 * validity as month/year.
 */
package net.welvora.mta.storage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import net.welvora.mta.util.Helper;

public class LicenceRecord extends StorageRecord
{
	public static final String KEYFILE = "welvora.key";
	
  public String  strLicence_Serial  = null;
  public String  strLicence_User1   = null;
  public String  strLicence_User2   = null;
  public int     intMaxDomains;
  public int     intMaxUsers;
  public int     intMaxLists;
  public boolean blnAVScan;
  public long lngValidTo = 0L;

  public LicenceRecord()
  {
    init();
  }
	
	public void init()
	{
    this.strLicence_Serial = "";
    this.strLicence_User1  = "UNREGISTERED";
    this.strLicence_User2  = "EVALUATION COPY";
    this.intMaxDomains     = 2;
    this.intMaxUsers       = 5;
    this.intMaxLists       = 999;
    this.blnAVScan         = true;
		// ----- DEFAULT VALIDITY: CURRENT MONTH AND YEAR AS MMYYYY
		Calendar calNow = new GregorianCalendar();
		calNow          = Calendar.getInstance();
		// Validity is stored as month times 10000 plus year; Calendar.MONTH counts from 0, hence
		// the +1, so January yields 10000 plus the year, which long2date shows as 01/ followed by
		// the year.
		lngValidTo      = ( ( calNow.get( Calendar.MONTH ) + 1 ) * 10000 ) + calNow.get( Calendar.YEAR );
		
		// ----- IMPORT LICENCE DATA FROM KEYFILE
		File keyFile = new File( KEYFILE );
		// Without a key file the evaluation defaults set above stay in force.
		if( !keyFile.exists() ) {
			return;
		}

		DataInputStream dis = null;
		try {
			dis = new DataInputStream( new FileInputStream( keyFile ) );

			// ----- SEED FOR DECODING
			Random rnd = new Random( dis.readInt() & 0xFFFF );

			// ----- PARSE RECORD DATA
			int intLength = dis.readByte();
			StringBuffer strb = new StringBuffer( intLength );

			// Each stored char is XORed with the next value of the seeded generator, and the cast
			// keeps only its low 16 bits; the same seed reproduces the same sequence.
			for( int i = 0; i < intLength; i++ ) {
				char ch = dis.readChar();
				ch = ( char ) ( ch ^ rnd.nextInt() );
				strb.append( ch );
			}
			recordImport( strb.toString() );
		} catch( IOException ex ) {
			// Any read failure, including a file that ends early, surfaces as an unchecked
			// exception, so constructing the record fails.
			throw( new RuntimeException( "Damaged licence file" ) );
		} finally {
			 Helper.close( dis );
		}
	}
	
	/**
	 * Pads a five-digit value with a leading zero and then puts a slash after two digits, so 10000
	 * plus a four-digit year becomes 01/ followed by that year.
	 */
	public static final String long2date( long lngDate )
	{
		String strDate = String.valueOf( lngDate );

		if( strDate.length() == 5 ) {
			strDate = "0" + strDate;
		}
		strDate = strDate.substring( 0, 2 ) + "/" + strDate.substring( 2 );
			
		return( strDate );
	}
	
	/**
	 * intMaxLists is neither exported nor imported, so it stays at its init value.
	 */
	public String recordExport()
	{
		StringBuffer strb = new StringBuffer();
		
		strb.append( strLicence_Serial );
		strb.append( '\u0014' );
		strb.append( strLicence_User1 );
		strb.append( '\u0014' );
		strb.append( strLicence_User2 );
		strb.append( '\u0014' );
		strb.append( intMaxDomains );
		strb.append( '\u0014' );
		strb.append( intMaxUsers );
		strb.append( '\u0014' );
		strb.append( false ); // DUMMY
		strb.append( '\u0014' );
		strb.append( false ); // DUMMY
		strb.append( '\u0014' );
		strb.append( blnAVScan );
		strb.append( '\u0014' );
		strb.append( lngValidTo );
		strb.append( '\u0014' );
		
		return( strb.toString() );
	}

	public void recordImport( String strRecord )
	{
		initTokenizer( strRecord );
		
		strLicence_Serial = nextToken();
		strLicence_User1  = nextToken();
		strLicence_User2  = nextToken();
		intMaxDomains     = nextTokenInteger();
		intMaxUsers       = nextTokenInteger();
		nextTokenBoolean();   // DUMMY
		nextTokenBoolean();   // DUMMY
		blnAVScan         = nextTokenBoolean();
		if( this.hasMoreTokens() ) {
			lngValidTo = nextTokenLong();
		} else {
			// Records without a validity field get this fixed value rather than the current month.
			lngValidTo = 92004;
		}
	}
	
	public String toString()
	{
		StringBuffer strb = new StringBuffer();
		
		strb.append( "#" + strLicence_Serial + "; " + strLicence_User1 + "; " + strLicence_User2 + "; " );
		strb.append( " " );
		strb.append( "" + intMaxDomains + " Domains; " );
		strb.append( "" + intMaxUsers + " Users; " );
		strb.append( "AV Scan " + blnAVScan + "; " );
		strb.append( "Valid to: " + long2date( lngValidTo ) );
		
		return( strb.toString() );
	}
}
