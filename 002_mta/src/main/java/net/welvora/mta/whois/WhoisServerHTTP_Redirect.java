package net.welvora.mta.whois;

/**
 * HTTP redirect whois server access.
 */
public class WhoisServerHTTP_Redirect extends WhoisServer implements WhoisConstants {

	/**
	 * Whois entry for a http redirecting server
	 * @param strTLD TLD
	 * @param strHost Hostname to connect
	 */
	public WhoisServerHTTP_Redirect(String strTLD, String strHost) {
		// Port 0 and empty query and post strings are passed, so this type sets neither.
		super(strTLD, QUERY_HTTP_REDIRECT,
			strHost, 0, "", "");
	}

}
