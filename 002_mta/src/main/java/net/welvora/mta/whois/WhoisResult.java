package net.welvora.mta.whois;

import java.net.InetAddress;

/**
 * Result container for Whois functionality
 */
public class WhoisResult {

    /** Server used. */
    public WhoisServer ws;

    /** Address of the server. */
    public InetAddress inaServer;

    /** Status */
    public int intResult;

    /** Answer lines. */
    public String strAnswer[];

    /** Error message. */
    public String strErrorMessage;
}
