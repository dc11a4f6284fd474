package net.welvora.mta.whois;

/**
 * TLD-Configured WhoisServer.
 */
public class WhoisServer implements Cloneable {

	/** This WhoisServer handles all queries for this entry. */
	public String strTLD = null;

	/** Type of this query */
	public int intQueryType = WhoisConstants.QUERY_BASIC;

	/**
	 * Basic Whois access: Host and port to connect, query.
	 * <br>HTTP access: Host and port to connect, query string with optional %1,
	 * optional postArg for POST
	 */
	public String strWhoisHost = null;
	/**
	 * Both constructors assign every field, so the initial values 43 and QUERY_BASIC are always
	 * replaced.
	 */
	public int intWhoisPort = 43;
	public String strQuery = null;
	public String strPostArg = null;

	/**
	 * Create a new entry.
	 *
	 * @param strTLD  TLD of this entry.
	 * @param intType The type of query
	 * @param strHost Whois host to contact.
	 * @param intPort The port to connect
	 * @param strQuery The query string
	 */
	public WhoisServer(String strTLD, int intType, String strHost, int intPort, String strQuery) {
		// Without post data, strPostArg is null.
		this(strTLD, intType, strHost, intPort, strQuery, null);
	}

	/**
	 * Create a new whois entry, with given post argument
	 * @param strTLD  TLD of this entry.
	 * @param intType The type of query
	 * @param strHost Whois host to contact.
	 * @param intPort The port to connect
	 * @param strQuery The query string
	 * @param strPost The post data
	 */
	public WhoisServer(String strTLD, int intType, String strHost, int intPort, String strQuery, String strPost) {

		this.strTLD = strTLD;
		this.intQueryType = intType;
		this.strWhoisHost = strHost;
		this.intWhoisPort = intPort;
		this.strQuery = strQuery;
		this.strPostArg = strPost;

	}

	/**
	 * Returns a shallow copy of this entry.
	 */
	public Object clone() {

		try {
			// All fields are Strings or ints, so the copy can be changed without affecting this
			// entry.
			return super.clone();

		} catch (CloneNotSupportedException e) {
			// This cannot be reached, because the class implements Cloneable.
			throw new InternalError();
		}
	}
}
