package net.welvora.mta.whois;

/** Normal, RFC 3912 whois server at "whois.nic" followed by the TLD. */
public class WhoisServerNIC_TLD extends WhoisServerBasic {

	/**
	 * Connects to the NIC whois host of the TLD
	 * @param strTLD TLD
	 */
	public WhoisServerNIC_TLD(String strTLD) {
		// No dot is inserted, so strTLD needs one: ".org" gives "whois.nic.org".
		super(strTLD, "whois.nic" + strTLD);
	}

}
