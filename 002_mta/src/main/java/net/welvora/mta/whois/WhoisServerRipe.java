package net.welvora.mta.whois;

/** RIPE form whois server access. */
public class WhoisServerRipe extends WhoisServerBasic implements WhoisConstants {

	/**
	 * Connects to whois.ripe.net
	 * @param strTLD TLD
	 */
	public WhoisServerRipe(String strTLD) {
		// Every TLD built with this class queries whois.ripe.net on port 43.
		super(strTLD, "whois.ripe.net");
	}

}
