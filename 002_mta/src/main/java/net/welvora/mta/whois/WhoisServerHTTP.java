package net.welvora.mta.whois;

/** HTTP whois server access. */
public class WhoisServerHTTP extends WhoisServer implements WhoisConstants {

    /**
     * Connects to a http host on port 80
     * @param strTLD TLD
     * @param strHost Hostname to connect
     * @param strURL The complete URL (without domain name), %1 is query argument
     */
    public WhoisServerHTTP(String strTLD, String strHost, String strURL) {
        // The port is fixed at 80, and strURL is stored as strQuery with no post argument.
        super(strTLD, QUERY_HTTP, strHost, 80, strURL);
    }
    /**
     * Connects to a http host on port 80, with post argument
     * @param strTLD TLD
     * @param strHost Hostname to connect
     * @param strURL The complete URL (without domain name), %1 is query argument
     * @param strPostArg Post parameters and query parameters, with %1 as query arg
     */
    public WhoisServerHTTP(String strTLD, String strHost, String strURL, String strPostArg) {
        // Same as above, with strPostArg kept for a POST request.
        super(strTLD, QUERY_HTTP, strHost, 80, strURL, strPostArg);
    }

}
