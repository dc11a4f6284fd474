/*
 * Stores one word of a user's list: its spam percentage, whether headers and/or the body are
 * tested, and usage statistics updated on each match. recordExport and recordImport share one
 * field order separated by SEP, so both must change together.
 */
package net.welvora.mta.mailfilters;

import net.welvora.mta.storage.StorageRecord;

/**
 * One word of a user's Bayesian word list, kept as key data BAYESIAN_FILTER_RECORD / user / word.
 */
public class BayesianFilterRecord extends StorageRecord
{
	private String  strWord        = null;
	private String  strUserName    = null;
	private int     intProbability = 0;
	private boolean blnTestHeader  = false;
	private boolean blnTestBody    = false;
	private int     intTimesUsed   = 0;
	private long    lngLastUsed    = 0;

	public BayesianFilterRecord()
	{
		init();
	}

	public long getLastUsed()      { return( lngLastUsed ); }
	public int getProbability()    { return( intProbability ); }
	public boolean getTestBody()   { return( blnTestBody ); }
	public boolean getTestHeader() { return( blnTestHeader ); }
	public int getTimesUsed()      { return( intTimesUsed ); }
	public String getWord()        { return( strWord ); }

	public void init()
	{
		this.strWord        = "";
		this.strUserName    = "";
		// 50 is neutral: in BayesianFilter.combine it multiplies the spam and ham products alike
		// and leaves the score unchanged.
		this.intProbability = 50;
		// Both tests off, so a new word matches nothing until one is enabled.
		this.blnTestHeader  = false;
		this.blnTestBody    = false;
		this.intTimesUsed   = 0;
		this.lngLastUsed    = 0;
	}

	public String recordExport()
	{
		StringBuffer strb = new StringBuffer();

		strb.append( strWord ).append( SEP );
		strb.append( strUserName ).append( SEP );
		strb.append( intProbability ).append( SEP );
		// Booleans are written as "true" or "false" for nextTokenBoolean to read back.
		strb.append( blnTestHeader ).append( SEP );
		strb.append( blnTestBody ).append( SEP );
		strb.append( intTimesUsed ).append( SEP );
		strb.append( lngLastUsed ).append( SEP );

		return( strb.toString() );
	}

	public void recordImport( String strRecord )
	{
		initTokenizer( strRecord );

		// Imported words are not lowercased here; only setWord lowercases.
		this.strWord        = nextToken();
		this.strUserName    = nextToken();
		this.intProbability = nextTokenInteger();
		this.blnTestHeader  = nextTokenBoolean();
		this.blnTestBody    = nextTokenBoolean();
		this.intTimesUsed   = nextTokenInteger();
		this.lngLastUsed    = nextTokenLong();
	}

	public void setLastUsed( long lngValue )      { this.lngLastUsed = lngValue; }
	public void setProbability( int intValue )    { this.intProbability = intValue; }
	public void setTestBody( boolean blnValue )   { this.blnTestBody = blnValue; }
	public void setTestHeader( boolean blnValue ) { this.blnTestHeader = blnValue; }
	public void setTimesUsed( int intValue )      { this.intTimesUsed = intValue; }
	public void setUserName( String strValue )    { this.strUserName = strValue.toLowerCase().trim(); }
	/**
	 * Lowercased and trimmed so the word can match the lowercased lines the filter tests.
	 */
	public void setWord( String strValue )        { this.strWord = strValue.toLowerCase().trim(); }
}
