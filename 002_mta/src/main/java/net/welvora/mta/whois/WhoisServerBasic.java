package net.welvora.mta.whois;

/** Normal, RFC 3912 whois server access. */
public class WhoisServerBasic extends WhoisServer implements WhoisConstants {

	/**
	 * Connects to a host on port 43
	 * @param strTLD TLD
	 * @param strHost Hostname to connect
	 */
	public WhoisServerBasic(String strTLD, String strHost) {
		// The port is fixed at 43, and the query is only the placeholder %1.
		super(strTLD, QUERY_BASIC,
			strHost, 43, "%1");
	}

}
