package de.norvania.util;

import java.io.Serializable;

/**
 * An IPv4 network given as "network,netmask" in dotted form, e.g. "192.168.0.0,255.255.255.0".
 * A single IP without netmask stands for that host alone (netmask 255.255.255.255).
 */
public class IP_Network implements Serializable {

	private static final long serialVersionUID = 1L;

	private long lngNetwork;
	private long lngNetmask;

	/**
	 * Parses "network,netmask" or a single IP; blanks around the parts are ignored.
	 * @throws IllegalArgumentException if a part is not a dotted quad
	 */
	public IP_Network(String strSpec) {
		String strNetwork = strSpec.trim();
		String strNetmask = "255.255.255.255";
		int intPos = strSpec.indexOf(',');
		if (intPos != -1) {
			strNetwork = strSpec.substring(0, intPos).trim();
			strNetmask = strSpec.substring(intPos + 1).trim();
		}
		lngNetwork = stringToLong(strNetwork);
		lngNetmask = stringToLong(strNetmask);
	}

	/**
	 * Checks whether strIP lies in this network. Anything that is not an IPv4 dotted quad (null,
	 * IPv6, host names) gives false; this never throws.
	 */
	public boolean match(String strIP) {
		long lngIP;
		try {
			lngIP = stringToLong(strIP);
		} catch (RuntimeException e) {
			return false;
		}
		return (lngIP & lngNetmask) == (lngNetwork & lngNetmask);
	}

	/**
	 * Checks whether strIP lies in the network strSpec ("network,netmask" or a single IP). An
	 * invalid strSpec or strIP gives false.
	 */
	public static boolean match(String strSpec, String strIP) {
		try {
			return new IP_Network(strSpec).match(strIP);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Converts a dotted quad to its unsigned 32-bit value, e.g. "1.0.0.2" gives 16777218.
	 * @throws IllegalArgumentException for anything else than four numbers 0..255 separated by
	 *         dots, e.g. "100" or "1.2.3.4."
	 */
	public static long stringToLong(String strIP) {
		long lngResult = 0L;
		int intParts = 0;
		int intValue = -1;		// -1 means no digit yet in the current part
		char c;
		for (int i = 0; i <= strIP.length(); i++) {
			// A virtual dot at the end closes the last part.
			c = (i < strIP.length()) ? strIP.charAt(i) : '.';
			if (c == '.') {
				if ((intValue == -1) || (++intParts > 4))
					throw new IllegalArgumentException("Not a dotted quad: " + strIP);
				lngResult = (lngResult << 8) | intValue;
				intValue = -1;
			} else if ((c >= '0') && (c <= '9')) {
				intValue = (intValue == -1 ? 0 : intValue * 10) + (c - '0');
				if (intValue > 255)
					throw new IllegalArgumentException("Not a dotted quad: " + strIP);
			} else
				throw new IllegalArgumentException("Not a dotted quad: " + strIP);
		}
		if (intParts != 4)
			throw new IllegalArgumentException("Not a dotted quad: " + strIP);
		return lngResult;
	}

	/**
	 * Converts the lower 32 bits of lngIP to a dotted quad, e.g. 0xffffff00L gives
	 * "255.255.255.0".
	 */
	public static String longToString(long lngIP) {
		return new StringBuffer().append((lngIP >> 24) & 0xff).append('.')
				.append((lngIP >> 16) & 0xff).append('.')
				.append((lngIP >> 8) & 0xff).append('.')
				.append(lngIP & 0xff).toString();
	}

	/**
	 * Returns "network,netmask", which the constructor accepts again.
	 */
	public String toString() {
		return new StringBuffer(longToString(lngNetwork)).append(',').append(longToString(lngNetmask)).toString();
	}
}
