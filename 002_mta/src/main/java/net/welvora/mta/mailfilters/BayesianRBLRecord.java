/*
 * Holds one RBL zone setting of a user's Bayesian filter: server, user name, expected response and
 * a probability. It turns these into one SEP-separated line and back through the StorageRecord
 * tokenizer, so the field order in recordExport and recordImport must stay the same.
 */
package net.welvora.mta.mailfilters;

import net.welvora.mta.storage.StorageRecord;

/**
 * One RBL zone of a user's Bayesian filter, kept as key data BAYESIAN_RBL_RECORD / user /
 * "server / response".
 */
public class BayesianRBLRecord extends StorageRecord
{
	private String strServer      = null;
	private String strUserName    = null;
	private String strResponse    = null;
	private int    intProbability = 0;

	public BayesianRBLRecord()
	{
		init();
	}

	public int getProbability() { return( intProbability ); }
	public String getResponse() { return( strResponse ); }
	public String getServer()   { return( strServer ); }

	public void init()
	{
		this.strServer      = "";
		this.strUserName    = "";
		this.strResponse    = "";
		// A fresh record starts at probability 50, while the three strings are empty rather than
		// null.
		this.intProbability = 50;
	}

	public String recordExport()
	{
		// Writes server, user name, response and probability, each followed by SEP, including the
		// last one.
		StringBuffer strb = new StringBuffer();

		strb.append( strServer ).append( SEP );
		strb.append( strUserName ).append( SEP );
		strb.append( strResponse ).append( SEP );
		strb.append( intProbability ).append( SEP );

		return( strb.toString() );
	}

	public void recordImport( String strRecord )
	{
		// Does not call init, so every field comes from the line; the probability must parse as an
		// integer.
		initTokenizer( strRecord );

		this.strServer      = nextToken();
		this.strUserName    = nextToken();
		this.strResponse    = nextToken();
		this.intProbability = nextTokenInteger();
	}

	public void setProbability( int intValue )  { this.intProbability = intValue; }
	/**
	 * The response is only trimmed and keeps its case; a null argument throws NullPointerException
	 * at trim.
	 */
	public void setResponse( String strValue )  { this.strResponse = strValue.trim(); }
	/**
	 * Server and user name are lower-cased and trimmed, so "RBL.Example " is stored as
	 * "rbl.example".
	 */
	public void setServer( String strValue )    { this.strServer = strValue.toLowerCase().trim(); }
	public void setUserName( String strValue )  { this.strUserName = strValue.toLowerCase().trim(); }
}
