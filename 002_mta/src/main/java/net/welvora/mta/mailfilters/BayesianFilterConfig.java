/*
 * Stores one user's Bayesian filter settings: two score thresholds with an action each, the
 * re-address target, the subject marker and an optional foreign word list owner. recordExport
 * writes the seven fields separated by SEP, and recordImport reads them back in the same order
 * through the StorageRecord tokenizer, so both lists must change together. The constructor applies
 * the defaults of init.
 */
package net.welvora.mta.mailfilters;

import net.welvora.mta.storage.StorageRecord;

/**
 * Bayesian filter settings of one user, kept as key data BAYESIAN_FILTER_CONFIG / user / "config".
 * Actions: 0 deliver, 1 mark the subject with the marker, 2 delete, 3 re-address to EMail.
 */
public class BayesianFilterConfig extends StorageRecord
{
	public static final int ACTION_DELIVER   = 0;
	public static final int ACTION_MARK      = 1;
	public static final int ACTION_DELETE    = 2;
	public static final int ACTION_READDRESS = 3;

	private int    intProbability_1 = 0;
	private int    intAction_1      = 0;
	private int    intProbability_2 = 0;
	private int    intAction_2      = 0;
	private String strEMail         = null;
	private String strMarker        = null;
	private String strWordListSource = null;

	public BayesianFilterConfig()
	{
		init();
	}

	public int getAction_1()         { return( intAction_1 ); }
	public int getAction_2()         { return( intAction_2 ); }
	public String getEMail()         { return( strEMail ); }
	public String getMarker()        { return( strMarker ); }
	public int getProbability_1()    { return( intProbability_1 ); }
	public int getProbability_2()    { return( intProbability_2 ); }
	public String getWordListSource() { return( strWordListSource ); }

	public void init()
	{
		// With the defaults only a mail scoring exactly 100 triggers an action, and it is deleted.
		this.intProbability_1  = 100;
		this.intAction_1       = ACTION_DELETE;
		this.intProbability_2  = 100;
		this.intAction_2       = ACTION_DELETE;
		this.strEMail          = "";
		this.strMarker         = "**SPAM**";
		// Empty means BayesianFilter uses the recipient's own word list.
		this.strWordListSource = "";
	}

	public String recordExport()
	{
		StringBuffer strb = new StringBuffer();

		// Field order must match recordImport; every field, the last included, is followed by SEP.
		strb.append( intProbability_1 ).append( SEP );
		strb.append( intAction_1 ).append( SEP );
		strb.append( intProbability_2 ).append( SEP );
		strb.append( intAction_2 ).append( SEP );
		strb.append( strEMail ).append( SEP );
		strb.append( strMarker ).append( SEP );
		strb.append( strWordListSource ).append( SEP );

		return( strb.toString() );
	}

	public void recordImport( String strRecord )
	{
		initTokenizer( strRecord );

		// Seven tokens are read: four integers, then three strings.
		this.intProbability_1  = nextTokenInteger();
		this.intAction_1       = nextTokenInteger();
		this.intProbability_2  = nextTokenInteger();
		this.intAction_2       = nextTokenInteger();
		this.strEMail          = nextToken();
		this.strMarker         = nextToken();
		this.strWordListSource = nextToken();
	}

	public void setAction_1( int intValue )         { this.intAction_1 = intValue; }
	public void setAction_2( int intValue )         { this.intAction_2 = intValue; }
	/**
	 * Trims the address; a null value throws NullPointerException.
	 */
	public void setEMail( String strValue )         { this.strEMail = strValue.trim(); }
	public void setMarker( String strValue )        { this.strMarker = strValue; }
	public void setProbability_1( int intValue )    { this.intProbability_1 = intValue; }
	public void setProbability_2( int intValue )    { this.intProbability_2 = intValue; }
	/**
	 * Trimmed, so a value of spaces becomes empty and selects the recipient's own list.
	 */
	public void setWordListSource( String strValue ) { this.strWordListSource = strValue.trim(); }
}
