package de.norvania.util;

/**
 * Central source of time stamps and unique ids.
 */
public class TimeFactory {

	/** Counter that makes ids created in the same millisecond unique. */
	private static int intCounter = 0;

	/**
	 * Returns the current time in milliseconds since the epoch.
	 */
	public static long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Creates a unique id made of digits and upper-case letters only, so it can be used as a file
	 * name. The id is the time in hex (12 digits) followed by a counter in hex (4 digits).
	 */
	public static synchronized String createUID() {
		intCounter = (intCounter + 1) & 0xFFFF;
		return String.format("%012X%04X", getTime(), intCounter);
	}
}
