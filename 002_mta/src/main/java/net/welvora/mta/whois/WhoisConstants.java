/*
 * Shared integer codes for whois access: query types tell how a configured server is contacted,
 * and result codes report how a lookup ended.
 */
package net.welvora.mta.whois;

/**
 * Whois constants
 */
public interface WhoisConstants {

	public static final int QUERY_UNKNOWN = -1;
	public static final int QUERY_BASIC = 0;

	/**
	 * WhoisServerHTTP uses this type on port 80.
	 */
	public static final int QUERY_HTTP = 1;
	public static final int QUERY_HTTPS = 2;
	public static final int QUERY_HTTP_REDIRECT = 3;

	/**
	 * Only success is zero.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_WHOISSERVER_FOUND = 1;
	public static final int RESULT_ERROR_CONNECTING = 2;
	public static final int RESULT_ERROR_SENDING = 3;
	public static final int RESULT_ERROR_READING = 4;

	// Antwort erhalten, aber nicht vom zuständigen Whois
	public static final int RESULT_WHOIS_NOT_RESPONSIBLE = 99;

}
